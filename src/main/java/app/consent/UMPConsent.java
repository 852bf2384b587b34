/*
 * Runs a Google User Messaging Platform consent flow for one activity and reports when it ends
 * through ConsentCallback. The constructor requests a consent-info update. On success it loads the
 * consent form, and onConsentStatusUpdated routes each loaded form: it either shows the form, and
 * closing it starts a fresh load, or it settles the state through finishConsent. If GDPR applies
 * and loading fails, or if consent lacks the required purposes, non-cancelable dialogs offer only
 * to change consent or to quit the task. The Companion reads the IAB TCF strings stored in default
 * shared preferences to judge whether consent covers the needed purposes and vendors.
 */
package app.consent;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.velvitia.face.follow.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public final class UMPConsent {
   public static final Companion Companion = new Companion(null);
   public final String logTag;
   public final ConsentCallback callback;
   public final Activity activity;
   public final Context context;
   /**
    * Null when the platform returns no information object; every later status read then treats the
    * status as null.
    */
   public ConsentInformation consentInfo;
   /**
    * Holds the last loaded form. A load failure sets it to null, so a later change-consent click
    * quits instead of reopening a form.
    */
   public ConsentForm consentForm;
   public boolean hasConsent;
   public boolean consentPending;
   public boolean consentChecked;
   /**
    * While true, the next loaded form is shown without checking the status.
    */
   public boolean showForm;

   public UMPConsent(Activity mActivity, Context mContext, ConsentCallback mCallbackConsent, boolean showForm) {
      this.activity = mActivity;
      this.context = mContext;
      this.callback = mCallbackConsent;
      this.showForm = showForm;
      this.logTag = " [ UMPConsent ] ";
      // Pending starts true. If getConsentInformation returns null no update is requested, so it stays true and
      // the callback never fires.
      this.consentPending = true;
      // Requests are flagged as not under the age of consent.
      ConsentRequestParameters params = (new ConsentRequestParameters.Builder()).setTagForUnderAgeOfConsent(false).build();
      ConsentInformation info = UserMessagingPlatform.getConsentInformation(mContext);
      this.consentInfo = info;
      if (info != null) {
         UMPConsent self = this;
         // Both outcomes arrive through platform callbacks. self is captured so the static
         // handlers can reach this instance.
         info.requestConsentInfoUpdate(mActivity, params, () -> onInfoUpdateSuccess(self), error -> onInfoUpdateError(self, error));
      }

   }

   // Default-argument constructor: bit 8 of the mask selects the default (false) for showForm.
   public UMPConsent(Activity activity, Context context, ConsentCallback callback, boolean showForm, int defaultsMask, DefaultConstructorMarker marker) {
      // With a mask of 8 the value passed in is dropped and showForm is false. With a mask of 0
      // the value passed in is kept.
      this(activity, context, callback, (defaultsMask & 8) != 0 ? false : showForm);
   }

   /**
    * Called with each successfully loaded form. Status 0, 1, null or any unlisted value ends the
    * flow as finishConsent(false, true). Status 2 shows the form again and reloads when it closes.
    * Status 3 checks the stored TCF consent.
    */
   public static final void onConsentStatusUpdated(UMPConsent self, ConsentForm result) {
      self.consentForm = result;
      if (self.showForm) {
         if (result != null) {
            // The form error is ignored; the reload that follows decides the next step.
            result.show(self.activity, error -> onFormCompleted(self, error));
         }
      } else {
         ConsentInformation info = self.consentInfo;
         Integer status = info != null ? info.getConsentStatus() : null;
         if (status == null || status != 0) {
            if (status == null || status != 2) {
               if (status == null || status != 1) {
                  if (status == null || status != 3) {
                     self.finishConsent(false, true);
                  } else if (Companion.hasPersonalizedConsent(self.context)) {
                     self.finishConsent(true, Companion.hasNonPersonalizedConsent(self.context));
                  } else {
                     // Consent that lacks the needed purposes keeps the user at a dialog, and no
                     // callback fires until a later path calls finishConsent.
                     self.showAdVersionDialog();
                  }

                  return;
               }
            } else {
               ConsentForm form = self.consentForm;
               if (form != null) {
                  form.show(self.activity, error -> onFormClosed(self, error));
               }

               return;
            }
         }

         self.finishConsent(false, true);
      }

   }

   public static final void onFormCompleted(UMPConsent self, FormError error) {
      // showForm is cleared before the reload so that the reload takes the status branch instead
      // of showing the form again in a loop.
      self.showForm = false;
      self.requestConsentUpdate();
   }

   public static final void onFormClosed(UMPConsent self, FormError error) {
      self.requestConsentUpdate();
   }

   public static final void onConsentUpdateFailed(UMPConsent self, FormError error) {
      self.consentForm = null;
      if (Companion.isGdprApplies(self.context)) {
         self.showAdVersionDialog();
      } else {
         self.finishConsent(false, true);
      }

   }

   public static final void onInfoUpdateSuccess(UMPConsent self) {
      ConsentInformation info = self.consentInfo;
      // With no form to load, the outcome depends only on whether the stored TCF data says GDPR
      // applies.
      if (info != null && info.isConsentFormAvailable()) {
         self.requestConsentUpdate();
      } else if (Companion.isGdprApplies(self.context)) {
         self.showLoadFailedDialog();
      } else {
         self.finishConsent(false, true);
      }

   }

   public static final void onInfoUpdateError(UMPConsent self, FormError error) {
      String tag = self.logTag;
      String message = error.getMessage();
      new StringBuilder().append("ConsentForm error : ").append(message);
      if (Companion.isGdprApplies(self.context)) {
         self.showLoadFailedDialog();
      } else {
         // Unlike the other non-GDPR exits, this one also clears pending, so isConsentPending
         // reports false while there is no consent.
         self.finishConsent(false, false);
      }

   }

   public static final void onChangeConsentClicked(UMPConsent self, DialogInterface dialog, int which) {
      ConsentForm form = self.consentForm;
      if (form != null) {
         if (form != null) {
            // Closing this form starts a new load, so the status routing runs again with the
            // updated choice.
            form.show(self.activity, error -> onChangeConsentFormClosed(self, error));
         }
      } else {
         // finishAffinity closes this activity along with the activities below it in the same task
         // that share its affinity.
         self.activity.finishAffinity();
      }

   }

   public static final void onChangeConsentFormClosed(UMPConsent self, FormError error) {
      self.requestConsentUpdate();
   }

   public static final void onQuitClicked(UMPConsent self, DialogInterface dialog, int which) {
      self.activity.finishAffinity();
   }

   public static final void onErrorQuitClicked(UMPConsent self, DialogInterface dialog, int which) {
      self.activity.finishAffinity();
   }

   public final boolean hasConsent() {
      return this.hasConsent;
   }

   public final boolean isConsentPending() {
      return this.consentPending;
   }

   public final void requestConsentUpdate() {
      UMPConsent self = this;
      UserMessagingPlatform.loadConsentForm(this.context, form -> onConsentStatusUpdated(self, form), error -> onConsentUpdateFailed(self, error));
   }

   public final void setShowForm(boolean showForm) {
      this.showForm = showForm;
   }

   public final void setHasConsent(boolean hasConsent) {
      this.hasConsent = hasConsent;
   }

   public final void setConsentPending(boolean consentPending) {
      this.consentPending = consentPending;
   }

   public final void finishConsent(boolean hasConsent, boolean consentPending) {
      this.updateConsentState(hasConsent, consentPending);
      // The callback always receives true; the real outcome is held in hasConsent and
      // consentPending.
      this.callback.onConsentResult(true);
   }

   public final void updateConsentState(boolean hasConsent, boolean consentPending) {
      this.hasConsent = hasConsent;
      this.consentPending = consentPending;
      // Consent overrides the pending flag: a call with (true, true) stores pending as false.
      if (hasConsent) {
         this.consentPending = false;
      }

   }

   public final void showAdVersionDialog() {
      // Nothing is shown while the activity is finishing, and in that case no button can move the
      // flow on.
      if (!this.activity.isFinishing()) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this.context, R.style.AppCompatAlertDialogStyle);
         builder.setMessage("Currently, this app only has an ad version, and an ad-free purchase version is being prepared. We plan to provide an ad-free purchase version in the future. Thank you for your patience.");
         // Because the dialog cannot be cancelled, a back press or an outside tap cannot leave the
         // flow without a choice.
         builder.setCancelable(false);
         UMPConsent self = this;
         builder.setNegativeButton(R.string.change_consent, (dialog, which) -> onChangeConsentClicked(self, dialog, which));
         builder.setPositiveButton(R.string.quit, (dialog, which) -> onQuitClicked(self, dialog, which));
         builder.show();
      }

   }

   public final void showLoadFailedDialog() {
      if (!this.activity.isFinishing()) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this.context, R.style.AppCompatAlertDialogStyle);
         builder.setMessage("Failed to load user consent form. This may be a temporary issue, please try again later.");
         builder.setCancelable(false);
         UMPConsent self = this;
         builder.setPositiveButton(R.string.quit, (dialog, which) -> onErrorQuitClicked(self, dialog, which));
         builder.show();
      }

   }

   public final boolean getConsentChecked() {
      return this.consentChecked;
   }

   public final Activity getActivity() {
      return this.activity;
   }

   public final ConsentCallback getCallback() {
      return this.callback;
   }

   public final Context getContext() {
      return this.context;
   }

   public final boolean getShowForm() {
      return this.showForm;
   }

   public final boolean getHasConsent() {
      return this.hasConsent;
   }

   public final boolean getConsentPending() {
      return this.consentPending;
   }

   public final String getLogTag() {
      return this.logTag;
   }

   public interface ConsentCallback {
      void onConsentResult(boolean result);
   }

   public static final class Companion {
      public Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * Missing or null TCF strings are read as empty, and an empty string makes every position
       * check false. The result is true only when purpose 1 is granted, vendor position 755 is
       * granted in the vendor consents, and the vendor checks pass.
       */
      public final boolean hasPersonalizedConsent(Context context) {
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
         String var3 = prefs.getString("IABTCF_PurposeConsents", "");
         if (var3 == null) {
            var3 = "";
         }

         String purposeConsents = var3;
         var3 = prefs.getString("IABTCF_VendorConsents", "");
         if (var3 == null) {
            var3 = "";
         }

         String vendorConsents = var3;
         var3 = prefs.getString("IABTCF_VendorLegitimateInterests", "");
         if (var3 == null) {
            var3 = "";
         }

         String vendorInterests = var3;
         var3 = prefs.getString("IABTCF_PurposeLegitimateInterests", "");
         if (var3 == null) {
            var3 = "";
         }

         String purposeInterests = var3;
         // Position 755 in the TCF vendor bit strings
         boolean hasAdConsent = isConsentGranted(vendorConsents, 755);
         boolean isLegInt = isConsentGranted(vendorInterests, 755);
         List purposeIds = Collections.singletonList(1);
         List vendorIds = Arrays.asList(new Integer[]{2, 7, 9, 10});
         // checkVendorsConsent receives purposeConsents and purposeInterests, so ids 2, 7, 9 and
         // 10 are looked up as positions in the purpose strings.
         return this.checkPurposesConsent(purposeIds, purposeConsents, hasAdConsent) && this.checkVendorsConsent(vendorIds, purposeConsents, purposeInterests, hasAdConsent, isLegInt);
      }

      public final boolean hasNonPersonalizedConsent(Context context) {
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
         String var3 = prefs.getString("IABTCF_PurposeConsents", "");
         if (var3 == null) {
            var3 = "";
         }

         String purposeConsents = var3;
         var3 = prefs.getString("IABTCF_VendorConsents", "");
         if (var3 == null) {
            var3 = "";
         }

         String vendorConsents = var3;
         var3 = prefs.getString("IABTCF_VendorLegitimateInterests", "");
         if (var3 == null) {
            var3 = "";
         }

         String vendorInterests = var3;
         var3 = prefs.getString("IABTCF_PurposeLegitimateInterests", "");
         if (var3 == null) {
            var3 = "";
         }

         String purposeInterests = var3;
         boolean hasAdConsent = isConsentGranted(vendorConsents, 755);
         boolean isLegInt = isConsentGranted(vendorInterests, 755);
         // Works like the personalized check, but purposes 1, 3 and 4 must all be granted. For
         // example, purpose consents "1011" pass, while "1101" fails at position 3.
         List purposeIds = Arrays.asList(new Integer[]{1, 3, 4});
         List vendorIds = Arrays.asList(new Integer[]{2, 7, 9, 10});
         return this.checkPurposesConsent(purposeIds, purposeConsents, hasAdConsent) && this.checkVendorsConsent(vendorIds, purposeConsents, purposeInterests, hasAdConsent, isLegInt);
      }

      // True when the 1-based position index in the bit string is '1'.
      public final boolean isConsentGranted(String tcString, int index) {
         // index must be at least 1, because 0 would read charAt(-1) and throw. Example: for
         // "0101", index 2 reads '1' and gives true, while index 5 exceeds the length of 4 and
         // gives false.
         return tcString.length() >= index && tcString.charAt(index - 1) == '1';
      }

      public final boolean checkPurposesConsent(List<Integer> purposeIds, String tcString, boolean useDefault) {
         for (Integer id : purposeIds) {
            if (!this.isConsentGranted(tcString, id)) {
               return false;
            }
         }

         // Returning useDefault means that even with every purpose granted the result is false
         // without vendor 755 consent. An empty id list returns useDefault directly.
         return useDefault;
      }

      public final boolean checkVendorsConsent(List<Integer> vendorIds, String purposeConsents, String vendorInterests, boolean hasAdConsent, boolean isLegInt) {
         for (Integer id : vendorIds) {
            // An id passes through legitimate interest (its position is set in vendorInterests and
            // isLegInt is true) or through consent (its position is set in purposeConsents and
            // hasAdConsent is true). Example: with hasAdConsent true and purposeConsents
            // "1111111111", all four ids pass; a '0' at position 7 fails.
            if (this.isConsentGranted(vendorInterests, id) && isLegInt || this.isConsentGranted(purposeConsents, id) && hasAdConsent) {
               continue;
            }

            return false;
         }

         // An empty id list passes.
         return true;
      }

      public final boolean isGdprApplies(Context context) {
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
         // An absent key reads as 0, so GDPR counts as not applying until the value 1 is stored.
         return prefs.getInt("IABTCF_gdprApplies", 0) == 1;
      }
   }
}
