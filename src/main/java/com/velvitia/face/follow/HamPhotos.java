/*
 * Shows a photo whose path comes from the launching intent, lets the user crop or delete it, and
 * passes the result on to a face-point screen and then to processing. onCreate checks that the
 * file exists and creates the consent helper, whose callback later builds the ad banner. When the
 * inherited checkPermission passes, it enters crop mode, which binds the buttons, hides the pager
 * and toolbars and shows the crop panel. Editing saves the crop to a temp file and starts
 * FacePointActivity for a result. On RESULT_OK, handleCropResult checks the returned extras,
 * records them, starts ProcessActivity and finishes.
 */
package com.velvitia.face.follow;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velvitia.base.ui.PhotoViewPager;
import com.velvitia.face.follow.common.AdBanner;
import com.velvitia.face.follow.common.AppSettings;
import com.velvitia.face.follow.common.ConsentHelper;
import com.velvitia.face.follow.common.ImageDataWriter;
import com.velvitia.face.follow.fragment.HPhotoView;
import com.velvitia.face.follow.fragment.PhotoActionListener;
import com.velvitia.face.follow.fragment.PhotoFragment;
import com.velvitia.face.follow.fragment.PhotoItem;
import com.velvitia.face.follow.fragment.PhotoPagerAdapter;
import base.common.app.util.FileUtil;
import base.common.app.util.LogUtil;
import base.common.app.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HamPhotos extends BaseActivity implements View.OnClickListener, PhotoActionListener {

    /**
     * Extra keys read in onCreate; the path extra must name an existing file, or the activity
     * finishes at once.
     */
    public static final String TYPE_EXTRA = "g_type";
    public static final String PATH_EXTRA = "g_path";
    public static final String BUCKET_EXTRA = "g_bucket";

    /**
     * Shared by openFacePoint and onActivityResult; only results that carry this code together
     * with RESULT_OK are handled.
     */
    static final int REQUEST_CROP = 20;
    private PhotoViewPager viewPager = null;
    private PhotoPagerAdapter photoAdapter = null;
    /**
     * Overwritten in onCreate from TYPE_EXTRA, where a missing extra gives 0, not this initial 1.
     */
    int type = 1;

    /**
     * -1 means the launch path is not in photos; findCurrentIndex resets it to -1 before
     * searching.
     */
    int currentIndex = -1;
    int pendingIndex = -1;
    String path = "";
    String bucket = "";

    List<PhotoItem> photos = new ArrayList<PhotoItem>();

    /**
     * Built while the activity is constructed, so it posts to the main thread; updateImageSize
     * uses it to defer setSize.
     */
    Handler mHandler = new Handler();
    /**
     * Stays null until bindButtons runs; updateImageSize returns early while it is null.
     */
    HPhotoView cropView = null;
    AdBanner adBanner = null;

    ConsentHelper consentHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.log("========================= Hamphotos onCreate :");
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().
                setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ham_photos);

        Intent intent = getIntent();
        type = intent.getIntExtra(TYPE_EXTRA, 0);
        path = intent.getStringExtra(PATH_EXTRA);
        bucket = intent.getStringExtra(BUCKET_EXTRA);

        // A null, empty or missing path shows a toast and finishes with result 0 before any view
        // is bound or consent is set up.
        if (path == null || path.length() == 0 || !FileUtil.fileExists(path)) {
            finishWithError("Photo error : path not found!");
            return;
        }
        setupConsent();

        // Crop mode starts only when the inherited checkPermission returns true; otherwise
        // onCreate ends with no listeners bound.
        if (checkPermission()) {
            enterCropMode();
            return;
        }
    }

    private void setupConsent() {
        // ads are set up once the consent state is known
        consentHelper = new ConsentHelper(this, new Runnable() {
            @Override
            public void run() {
                setupAds();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The banner is disabled and the reference cleared before super.onDestroy, so the null
        // checks in onPause and onResume skip it afterwards.
        if (adBanner != null) {
            adBanner.setEnabled(false);
            adBanner = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The hp_linbtn_ toolbox buttons act on the pager's visible fragment; the hp_linbtn_crop_
        // buttons act on cropView and the launch path.
        switch (v.getId()) {
            case R.id.hp_linbtn_close:
                finish();
                break;

            case R.id.hp_linbtn_edit:
                openCurrentForEdit();
                break;

            // Confirming runs deleteCurrentPhoto on the visible fragment's file; the cancel button
            // has no listener.
            case R.id.hp_linbtn_delete: {
                AlertDialog.Builder dialog =
                        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                dialog.d(R.string.delete);
                dialog.c(R.string.delete_msg);

                dialog.d(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCurrentPhoto();

                    }
                });

                dialog.b(android.R.string.cancel, null);
                dialog.c();
            }
            break;

            case R.id.hp_linbtn_crop:
                beginCropMode();
                break;

            case R.id.hp_linbtn_crop_cancel:
                // Result 0 is the value of Activity.RESULT_CANCELED.
                setResult(0);
                finish();
                break;

            // Opens a confirmation whose OK only finishes with result 0; no file is deleted on
            // this path.
            case R.id.hp_linbtn_crop_delete:
                showDeleteDialog();
                break;

            case R.id.hp_linbtn_crop_edit:
                editPhoto(path);
                break;

            default:
                break;
        }
    }

    /**
     * Same title and message as the toolbox delete, but confirming just closes the activity with
     * result 0.
     */
    private void showDeleteDialog() {

        AlertDialog.Builder dialog =
                new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        dialog.d(R.string.delete);
        dialog.c(R.string.delete_msg);

        dialog.d(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(0);
                finish();
            }
        });

        dialog.b(android.R.string.cancel, null);
        dialog.c();
    }

    /**
     * Takes the visible fragment's path, removes the first matching entry from photos, deletes the
     * file, asks the media scanner to rescan that path and refreshes the adapter. It finishes when
     * the list becomes empty, or when the path is empty (after a toast).
     */
    final void deleteCurrentPhoto() {
        PhotoFragment fragment = getCurrentFragment();
        if (fragment != null) {
            String curPath = fragment.getPhotoPath();
            if (curPath == null || curPath.length() == 0) {
                Toast.makeText(getApplicationContext(), "Load failed. please try again", Toast.LENGTH_SHORT).show();
                setResult(0);
                finish();
                return;
            }

            // Stops at the first equal path, so a duplicate entry for the same file stays in the
            // list.
            for (int i = 0; i < photos.size(); i++) {
                if (photos.get(i).path.equals(curPath)) {
                    photos.remove(i);
                    LogUtil.log("------------listRemoved : " + curPath);
                    break;

                }
            }

            FileUtil.deleteFile(curPath);
            File file = new File(curPath);
            // Scanning a path that no longer exists lets the media store drop its entry for it.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

            photoAdapter.notifyDataSetChanged();
            if (photos.size() == 0) {
                setResult(0);
                finish();
            }
        }
    }

    /**
     * Opens the face-point screen for the visible photo if it has a path, or shows a toast
     * otherwise, and then finishes with result 0 in either case.
     */
    private void openCurrentForEdit() {
        PhotoFragment fragment = getCurrentFragment();
        if (fragment != null) {
            String curPath = fragment.getPhotoPath();
            if (curPath == null || curPath.length() == 0) {
                Toast.makeText(getApplicationContext(), "Load failed. please try again", Toast.LENGTH_SHORT).show();
            } else {
                openFacePoint(curPath);
            }
        }
        setResult(0);
        finish();
    }

    /**
     * Listeners must be bound first, because bindButtons is what sets cropView, which
     * updateImageSize needs.
     */
    private void enterCropMode() {
        bindButtons();
        setToolboxVisible(false);
        setCropPanelVisible(true);
        updateImageSize();
    }

    /**
     * Reads the size setting now and applies it to cropView on a later main-thread turn rather
     * than inside enterCropMode.
     */
    private void updateImageSize() {
        if (cropView == null) {
            return;
        }
        int size = AppSettings.getMaxImageSize(this);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                cropView.setSize(size);
            }
        });
    }

    /**
     * Fades the bottom toolbox, hides the top bar, starts cropping in the visible fragment and
     * disables swiping so the page can't change mid-crop; showToolbox reverses all of this.
     */
    private void beginCropMode() {

        PhotoFragment fragment = getCurrentFragment();
        if (fragment != null) {
            setViewFaded(R.id.hp_lin_toolbox, false);
            setViewVisible(R.id.hp_lin_toolbox_top, false);
            fragment.startCrop();
            viewPager.setEnableSwipe(false);
        }
    }

    private void setViewVisible(int id, boolean visible) {
        View view = findViewById(id);
        ViewUtil.setVisibleAnimated(view, getApplicationContext(), visible);
    }

    private void setViewFaded(int id, boolean visible) {
        View view = findViewById(id);
        ViewUtil.fadeView(view, getApplicationContext(), visible);
    }

    private void setCropPanelVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden panel takes no layout space.
        int visi = (visible) ? View.VISIBLE : View.GONE;
        findViewById(R.id.hp_lin_crop).setVisibility(visi);
    }

    /**
     * The pager is hidden together with both toolbars, so in crop mode only the crop panel shows.
     */
    private void setToolboxVisible(boolean visible) {
        int visi = (visible) ? View.VISIBLE : View.GONE;
        findViewById(R.id.hp_pager_photo).setVisibility(visi);
        findViewById(R.id.hp_lin_toolbox_top).setVisibility(visi);
        findViewById(R.id.hp_lin_toolbox).setVisibility(visi);
    }

    private void bindButtons() {
        findViewById(R.id.hp_linbtn_close).setOnClickListener(this);
        findViewById(R.id.hp_linbtn_edit).setOnClickListener(this);
        findViewById(R.id.hp_linbtn_crop).setOnClickListener(this);
        findViewById(R.id.hp_linbtn_delete).setOnClickListener(this);

        cropView = (HPhotoView) findViewById(R.id.hp_pview_crop);
        findViewById(R.id.hp_linbtn_crop_cancel).setOnClickListener(this);
        findViewById(R.id.hp_linbtn_crop_delete).setOnClickListener(this);
        findViewById(R.id.hp_linbtn_crop_edit).setOnClickListener(this);
    }

    /**
     * Sets currentIndex to the first photo whose path equals the launch path; for example, a path
     * at position 3 gives 3, and no match gives -1.
     */
    private void findCurrentIndex() {
        currentIndex = -1;
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).path.equals(path)) {
                currentIndex = i;
                return;
            }
        }
    }

    /**
     * Keeps two pages on each side alive; getCurrentFragment searches the retained fragments for
     * the one with the user-visible hint.
     */
    private void setupPager() {
        photoAdapter = new PhotoPagerAdapter(getSupportFragmentManager(), this, this, this);
        photoAdapter.setItems(photos, currentIndex);
        viewPager = (PhotoViewPager) findViewById(R.id.hp_pager_photo);
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(photoAdapter);
        viewPager.setCurrentItem(currentIndex);
    }

    /**
     * Runs from the consent callback; adMode 0 turns ads off, and otherwise the banner takes the
     * personalization and EEA flags from consentHelper.
     */
    final void setupAds() {
        if (AppSettings.adMode == 0)
            return;

        LinearLayout linLayout = (LinearLayout) this.findViewById(R.id.hp_lin_advertise);
        adBanner = new AdBanner(this, this, linLayout, AppSettings.adMode, consentHelper.isPersonalized(), consentHelper.isEeaUser());
    }

    private void finishWithError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        setResult(0);
        finish();
    }

    @Override
    void onPhotoScrolled(int position) {
    }

    /**
     * Every page change re-enters crop mode, which rebinds the listeners and posts setSize again.
     */
    @Override
    void onPhotoChanged(int position) {

        enterCropMode();
    }

    /**
     * Returns early when the pager was never set up; otherwise it re-enables swiping and brings
     * both toolbars back.
     */
    @Override
    public void showToolbox(int width) {
        if (viewPager == null)
            return;

        viewPager.setEnableSwipe(true);
        setViewFaded(R.id.hp_lin_toolbox, true);
        setViewVisible(R.id.hp_lin_toolbox_top, true);

    }

    @Override
    public void showProgress(boolean show) {
        if (show)
            findViewById(R.id.hp_lin_progress).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.hp_lin_progress).setVisibility(View.GONE);
    }

    /**
     * Returns RESULT_OK with result_type 2 and the given path under start_path.
     */
    @Override
    public void finishWithPath(String path) {

        Intent intent = new Intent();
        intent.putExtra("result_type", 2);
        intent.putExtra("start_path", path);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onPause() {
        // The banner is paused before super.onPause and resumed before super.onResume.
        if (adBanner != null) {
            adBanner.pause(true);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (adBanner != null) {
            adBanner.resume();
        }
        super.onResume();
    }


    /**
     * The crop source is the field path, and the parameter only seeds the temp name; the one
     * caller passes that same field.
     */
    private void editPhoto(String path) {
        String savePath = makeCropTempPath(this, path);
        // Clears any file left at the temp name by an earlier crop of the same photo before
        // saving.
        FileUtil.deleteFile(savePath);

        if (cropView.saveCroppedImage(this, this.path, savePath)) {
            openFacePoint(savePath);
        } else {
            // When saving fails, a message dialog appears whose OK only dismisses it; the activity
            // stays open.
            AlertDialog.Builder dialog =
                    new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            dialog.c(R.string.unsupport_format);
            dialog.d(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialog.c();
        }
    }

    /**
     * Builds temp dir + separator + path.hashCode() + "_tmp_cropsave.jpg"; a path hashing to -123
     * gives "-123_tmp_cropsave.jpg". The same path always maps to the same name, and a null
     * activity returns null.
     */
    public static String makeCropTempPath(Activity activity, String path) {
        if (activity == null)
            return null;

        String name = String.valueOf(path.hashCode());
        return FileUtil.getTempDir(activity.getApplicationContext()) + File.separator + name + "_tmp_cropsave.jpg";
    }

    /**
     * The image path is recorded through ImageDataWriter (open, write, close in that order) before
     * the face-point screen starts.
     */
    private void openFacePoint(String imagePath) {
        ImageDataWriter writer = new ImageDataWriter(getApplicationContext());
        writer.open();
        writer.write(imagePath);
        writer.close();

        // FacePointActivity reads the image under "path", and its result comes back with
        // REQUEST_CROP.
        Intent intent = new Intent(this, FacePointActivity.class);
        intent.putExtra("path", imagePath);
        startActivityForResult(intent, REQUEST_CROP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other result is only passed on to super.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CROP) {
            LogUtil.log("=============onActivityResult HamPhotos");
            handleCropResult(data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requires a non-empty path and data_array and non-zero width and height; extra_array may be
     * null. Missing data shows a toast and leaves the activity open.
     */
    private void handleCropResult(Intent data) {

        String imagePath = data.getStringExtra("path");
        String dataArray = data.getStringExtra("data_array");
        int width = data.getIntExtra("width", 0);
        int height = data.getIntExtra("height", 0);
        String landmark = data.getStringExtra("extra_array");
        if (imagePath == null || imagePath.length() == 0
                || dataArray == null || dataArray.length() == 0
                || width == 0 || height == 0) {

            Toast.makeText(this, "Error: data not found. please select photo again", Toast.LENGTH_SHORT).show();
            return;
        }
        ImageDataWriter writer = new ImageDataWriter(getApplicationContext());
        writer.open();
        writer.write(imagePath, dataArray, landmark, width, height);
        writer.close();

        // Finishing right after the start means going back from processing does not return to this
        // screen.
        startProcessActivity(imagePath, dataArray, width, height, landmark);

        finish();
    }

    /**
     * ProcessActivity receives path, data_array, width and height; the landmark string is only
     * logged here, after the writer stored it.
     */
    private void startProcessActivity(String path, String dataArray, int width, int height, String landmark) {

        LogUtil.log("startProcessActivity : path : %s, w/h : %d/%d, extra_array : %s", path, width, height, landmark);
        LogUtil.log("DataArray : %s", dataArray);
        Intent intent = new Intent(this, com.velvitia.face.follow.ProcessActivity.class);

        intent.putExtra("path", path);
        intent.putExtra("data_array", dataArray);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        startActivity(intent);
    }

    /**
     * Returns the first non-null PhotoFragment whose user-visible hint is true, which is the
     * pager's current page, or null; every caller does nothing on null.
     */
    public PhotoFragment getCurrentFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null
                    && fragment.getUserVisibleHint()
                    && fragment instanceof PhotoFragment) {
                return (PhotoFragment) fragment;
            }
        }
        return null;
    }
}
