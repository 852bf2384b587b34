/*
 * Shows one of six cover layouts chosen by coverIndex, and keeps that choice across fragment
 * recreation through the saved-instance Bundle. Callers set the index with setCoverIndex before
 * the view is created; onCreateView restores any saved value, inflates the matching layout and
 * wires an optional close button to the activity's back action.
 */
package app.cover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.velvitia.face.follow.R;

import androidx.annotation.Nullable;

public class CoverFragment extends Fragment {
    /**
     * -1 means unset; any value other than 1 to 5, this default included, selects fragment_cover6.
     */
    public int coverIndex = -1;

    public void setCoverIndex(int coverIndex) {
        this.coverIndex = coverIndex;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a fragment rebuilt by the system, which starts again at -1, gets its index
        // back in onCreateView.
        outState.putInt("coverIndex", this.coverIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The current value is the fallback when the key is absent.
            this.coverIndex = savedInstanceState.getInt("coverIndex", this.coverIndex);
        }
        ViewGroup root = (ViewGroup)inflater.inflate(
                this.coverIndex == 1 ? R.layout.fragment_cover1 :
                        this.coverIndex== 2 ? R.layout.fragment_cover2 :
                                this.coverIndex== 3 ? R.layout.fragment_cover3 :
                                        this.coverIndex== 4 ? R.layout.fragment_cover4 :
                                                this.coverIndex== 5 ? R.layout.fragment_cover5 : R.layout.fragment_cover6, container, false);
        ImageView closeBtn = root.findViewById(R.id.cover_iv_top_close);
        // Not every layout needs to contain the close button; when it is present it is hidden with
        // INVISIBLE, which keeps its space in the layout, yet it still carries the click handler.
        if (closeBtn != null) {
            closeBtn.setVisibility(View.INVISIBLE);
            closeBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
        }
        return root;
    }

}
