/*
 * Shows the saved custom scenes in a swipe list and opens CustomSceneActivity to add or edit them.
 * The add button starts it empty under REQ_ADD_SCENE; tapping a row passes that row's scene under
 * REQ_EDIT_SCENE. onActivityResult uses the request code to either refresh the edited scene in the
 * adapter or append the new one. Swiping a row reveals a right-side item whose delete icon, in
 * this handler, hides that item again.
 */
package com.telvitor.ble_light.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.adapter.CustomSceneListAdapter;
import com.telvitor.ble_light.entity.SceneEntity;
import com.telvitor.ble_light.view.SwipeListView;

public class CustomSceneListActivity extends BaseActivity {
	private static final String TAG = "CustomSceneListActivity";
	/**
	 * The two request codes let onActivityResult tell an added scene from an edited one.
	 */
	private static final int REQ_ADD_SCENE = 2015;
	private static final int REQ_EDIT_SCENE = 2016;
	private SwipeListView mListView;
	private CustomSceneListAdapter mAdapter;
	private Activity mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_custom_scene_list);

		mContext = this;

		mAdapter = new CustomSceneListAdapter(this);
		// 设置右边项点击事件
		mAdapter.setOnRightItemClickListener(mOnRightItemClickListener);

		initView();
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(mOnClickListener);
		findViewById(R.id.btn_add).setOnClickListener(mOnClickListener);
		// The width of the swipe-revealed right item comes from a dimension resource.
		mListView = findViewById(R.id.custom_scene_list);
		// 设置右边项宽度
		mListView.setRight(getResources().getDimensionPixelSize(
				R.dimen.list_right_item_w));

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mOnItemClickListener);
	}

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.back:
				// 返回
				finish();
				break;
			case R.id.btn_add:
				Intent intent = new Intent(mContext, CustomSceneActivity.class);
				startActivityForResult(intent, REQ_ADD_SCENE);
				break;
			}
		}
	};

	private final SwipeListView.OnRightItemClickListener mOnRightItemClickListener = new SwipeListView.OnRightItemClickListener() {
		@Override
		public void onRightItemClick(View v, View view, int position) {
			switch (view.getId()) {
			case R.id.item_iv_delete:
				mListView.hiddenRight(v);
				break;
			default:
				break;
			}
		}
	};

	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			// 获取当前点击的情景
			SceneEntity scene = mAdapter.getItem(position);
			Intent intent = new Intent(mContext, CustomSceneActivity.class);
			intent.putExtra(SceneEntity.PARCELABLE_KEY, scene);
			startActivityForResult(intent, REQ_EDIT_SCENE);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK carries a scene; CustomSceneActivity always supplies a data intent, and
		// cancelled returns are ignored so the list stays unchanged.
		if (resultCode == Activity.RESULT_OK) {
			SceneEntity scene = data.getParcelableExtra(SceneEntity.PARCELABLE_KEY);
			switch (requestCode) {
			case REQ_EDIT_SCENE:
				// 编辑情景后，需更新列表
				mAdapter.refresh(scene);
				break;
			case REQ_ADD_SCENE:
				mAdapter.add(scene);
				break;
			}
		}
	}

}
