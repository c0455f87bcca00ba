package com.telvitor.ble_light.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.adapter.SceneGridViewAdapter;
import com.telvitor.ble_light.constant.Constants;
import com.telvitor.ble_light.entity.SceneEntity;

/**
 * Scene picker for a clock of a standard light: the built-in scenes 1-11 that the clock screens name,
 * or fewer where the scene page offers fewer for the light type given as the int extra
 * "recognizeLight". A tap returns
 * Constants.SCENE_RESULT with the scene's shown name (SCENE_NAME_KEY) and its table_scene _id
 * (SCENEID_KEY) and closes this screen; back closes it without a result.
 */
public class SceneSelectActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "SceneSelectActivity";
    private SceneGridViewAdapter mSceneAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_clock_scene_select);
        initView();
    }

    private void initView() {
        findViewById(R.id.scene_se_btn_back).setOnClickListener(this);
        int recognize = getIntent().getIntExtra("recognizeLight", 0);
        // Only the first 11 built-in scenes: a clock can't carry the colourful ones or a custom one.
        mSceneAdapter = new SceneGridViewAdapter(this, recognize) {
            @Override
            public int getCount() {
                return Math.min(super.getCount(), 11);
            }
        };
        GridView gv_scene = findViewById(R.id.scene_se_gridview);
        gv_scene.setAdapter(mSceneAdapter);
        gv_scene.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SceneEntity scene = getScene(position);
                String name = getResources().getStringArray(R.array.scene_modes)[position];
                Log.i(TAG, "scene " + name + " _id=" + scene.get_id());
                Intent intent = new Intent();
                intent.putExtra(Constants.SCENE_NAME_KEY, name);
                intent.putExtra(Constants.SCENEID_KEY, scene.get_id());
                setResult(Constants.SCENE_RESULT, intent);
                finish();
            }
        });
    }

    /**
     * The icon order differs from the scene_id order, so grid positions 0 and 2, and 1 and 8,
     * read each other's items, as on the scene page (SubSceneFragment).
     */
    private SceneEntity getScene(int position) {
        switch (position) {
            case 0:
                return (SceneEntity) mSceneAdapter.getItem(2);
            case 1:
                return (SceneEntity) mSceneAdapter.getItem(8);
            case 2:
                return (SceneEntity) mSceneAdapter.getItem(0);
            case 8:
                return (SceneEntity) mSceneAdapter.getItem(1);
            default:
                return (SceneEntity) mSceneAdapter.getItem(position);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scene_se_btn_back:
                finish();
                break;
        }
    }
}
