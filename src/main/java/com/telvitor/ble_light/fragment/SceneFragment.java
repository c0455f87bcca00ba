/*
 * Hosts two child scene screens and shows one at a time: the magic screen when LightDB reports a
 * magic light, the standard one otherwise. Each time the view is created or the fragment becomes
 * visible again, the chosen child is refreshed and then shown. It is added the first time and
 * shown with a hide/show transaction on later switches. mFragmentIdx records the child on screen.
 * isEditing and cancelEditing are passed on to the standard child.
 */
package com.telvitor.ble_light.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.db.LightDB;

/**
 * 魔光蓝牙控灯增加一个fragment
 */
public class SceneFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "SceneFragment";

    private Context context;

    /**
     * Index of the child on screen, or -1 before the first switch, when there is nothing to hide.
     */
    private int mFragmentIdx = -1;
    /**
     * Index 0 is the standard scene screen, index 1 the magic one. Both are created with this
     * fragment, or taken from the children restored after a recreation, and reused.
     */
    private Fragment[] fragments = {new SubSceneFragment(), new com.telvitor.ble_light.magic.ui.SceneFragment()};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        // After a recreation the child manager already holds restored children. Each one replaces
        // the new instance at its slot, any non-SubSceneFragment going to slot 1, so no second
        // copy is added.
        for (Fragment f : getChildFragmentManager().getFragments()) {
            fragments[f instanceof SubSceneFragment ? 0 : 1] = f;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");

        View view = inflater.inflate(R.layout.fragment_scene_x, null);
        addSubFragment();
        return view;
    }

    private void addSubFragment() {
        // Chosen again on each call. The chosen child is refreshed before the switch: init for the
        // standard screen, refreshCheckedLights for the magic one.
        int index = (LightDB.isHasMagicLight(context) ? 1 : 0);
        if (index == 0) {
            ((SubSceneFragment) fragments[0]).init();
        }
        if (index == 1) {
            ((com.telvitor.ble_light.magic.ui.SceneFragment) fragments[1]).refreshCheckedLights();
        }
        changeSubFragment(index);
    }

    private void changeSubFragment(int fragmentIndex) {
        // A call with the index already shown does nothing, so repeat calls only refresh the
        // child.
        if (mFragmentIdx != fragmentIndex) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (mFragmentIdx != -1) {
                transaction.hide(fragments[mFragmentIdx]);
            }

            Fragment fragment = fragments[fragmentIndex];
            // The child is added into frame_content the first time and only shown afterwards; each
            // path commits the transaction once.
            if (!fragment.isAdded()) {
                transaction.add(R.id.frame_content, fragment).commit();
            } else {
                transaction.show(fragment).commit();
            }
            mFragmentIdx = fragmentIndex;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "onResume()");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        Log.i(TAG, "onHiddenChanged() - " + hidden);
        // Becoming visible again rechecks for magic lights, so the shown screen follows lights
        // added or removed meanwhile.
        if (!hidden) {

            addSubFragment();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public boolean isEditing() {
        // Editing counts only when there is no magic light, because only then is the standard
        // screen shown.
        return (!LightDB.isHasMagicLight(context) && ((SubSceneFragment) fragments[0]).isEditing());
    }

    public void cancelEditing() {
        ((SubSceneFragment) fragments[0]).cancelEditing();
    }

    @Override
    public void onClick(View v) {

    }
}
