/*
 * Lets the user add or edit one light scene: a name, colors held in the buttons of a color radio
 * group, a style and a speed. Colors live in the buttons' backgrounds until saving: the palette
 * paints the checked button and a long press clears one. Style and speed are written into mScene
 * as they change, but the name and colors only in save(). save() requires a name and at least one
 * color, inserts or updates through SceneDB, then finish() returns the scene with RESULT_OK; any
 * other exit returns RESULT_CANCELED with no scene attached.
 */
package com.telvitor.ble_light.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.db.SceneDB;
import com.telvitor.ble_light.entity.SceneEntity;
import com.telvitor.ble_light.fragment.SceneFragment;
import com.telvitor.ble_light.utils.Utoast;
import com.telvitor.ble_light.view.ColorPickView;

public class CustomSceneActivity extends BaseActivity {
	private static final String TAG = "CustomSceneActivity";
	private RadioButton mCheckedColorBox;
	private EditText mEtName;
	private RadioGroup mRgColors;

	private SceneEntity mScene;
	/**
	 * Stays RESULT_CANCELED unless save() reaches its end; finish() reads it to decide whether to
	 * attach the scene.
	 */
	private int resultCode = Activity.RESULT_CANCELED;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_custom_scene);

		Intent intent = getIntent();
		// 判断是编辑还是添加,若是编辑，则传mScene过来
		mScene = intent
				.getParcelableExtra(SceneEntity.PARCELABLE_KEY);
		// No scene in the intent means add mode, so a fresh entity is used.
		if (mScene == null) {
			mScene = new SceneEntity();
			Log.i(TAG, "添加" + mScene.toString());
		} else {
			Log.i(TAG, "编辑" + mScene.toString());
		}

		initView();
	}

	private void initView() {

		mEtName = findViewById(R.id.custom_scene_et_name);
		if (mScene.getName() != null){	// 默认名称
			mEtName.setText(mScene.getName());
		}

		mRgColors = findViewById(R.id.custom_scene_rg_colors);
		mRgColors.setOnCheckedChangeListener(mOnCheckedChangeListener);
		// Keys are button indices within the radio group and values are color ints; only present
		// indices are painted, e.g. {0: red, 3: blue} colors the first and fourth buttons and
		// leaves the rest as the layout draws them.
		SparseArray<Object> colorArray = mScene.getColorArray();	// 颜色数组
		for (int i = 0; i < mRgColors.getChildCount(); i++) {
			// 为每一个颜色按钮设置长按事件，用于清除颜色
			mRgColors.getChildAt(i).setOnLongClickListener(
					mOnLongClickListener);
			// 若有默认的颜色值，则设置颜色
			if ((colorArray != null) && (colorArray.indexOfKey(i) >= 0)) {
				mRgColors.getChildAt(i).setBackgroundColor((int) colorArray.get(i));
			}
		}

		// 默认选中其中一个
		mCheckedColorBox = mRgColors.findViewById(mRgColors
				.getCheckedRadioButtonId());

		//缩比显示的调色盘,可以调出更多的颜色
		RelativeLayout relativeLayout = findViewById(R.id.control_relativeLayout_palette);
		Point size = new Point();
		this.getWindowManager().getDefaultDisplay().getSize(size);
		int width =  size.x;  // 调色盘的宽度
		// The palette fills the screen width at 70% height, e.g. 1080 px wide gives 756 px high;
		// the center image below is a height-by-height square centered over it.
		int height = (int) (width * 0.7f);        // 调色盘的长度
		ColorPickView colorPlatePickView = new ColorPickView(this,width,height);
		RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(width,height);
		mLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		colorPlatePickView.setLayoutParams(mLayoutParams);
		relativeLayout.addView(colorPlatePickView);

		ImageView centImageView = new ImageView(this);
		RelativeLayout.LayoutParams centLayoutParams = new RelativeLayout.LayoutParams(height,height);
		centLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		centImageView.setLayoutParams(centLayoutParams);
		centImageView.setImageResource(R.mipmap.control_palette_center);
		relativeLayout.addView(centImageView);

		// Palette changes go to whichever color button mCheckedColorBox holds at that moment.
		colorPlatePickView.setOnColorChangedListener(mOnColorChangedListener);

		findViewById(R.id.back).setOnClickListener(mOnClickListener);
		findViewById(R.id.tv_save).setOnClickListener(mOnClickListener);

		RadioGroup rgStyle = findViewById(R.id.custom_scene_rg_style);
		int style = mScene.getStyle();
		// Styles 0, 1 and 2 map to the three style buttons and any other value falls back to the
		// first; the listener is attached afterwards, so this initial check does not write back to
		// mScene.
		switch (style) {
			case 1:
				rgStyle.check(R.id.style_radio1);
				break;
			case 2:
				rgStyle.check(R.id.style_radio2);
				break;
			case 0:
				rgStyle.check(R.id.style_radio0);
				break;
			default:
				rgStyle.check(R.id.style_radio0);
				break;
		}
		rgStyle.setOnCheckedChangeListener(mOnCheckedChangeListener);

		SeekBar mSeekBar = findViewById(R.id.speed_seekBar);
		// A stored speed of 0 is shown as 0, passing through 50 first; the seek bar listener is
		// attached only after this, so neither step changes mScene.
		if (mScene.getSpeedProgress() == 0){
			mSeekBar.setProgress(50);
			mSeekBar.setProgress(0);
		}else {
			mSeekBar.setProgress(mScene.getSpeedProgress());
		}
		mSeekBar.setOnSeekBarChangeListener(mSpeedSeekBarlListener);
	}

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.back:
					finish();
					break;
				case R.id.tv_save:
					save();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * A long press on any of the five color buttons makes it transparent, which save() treats as
	 * having no color; returning true consumes the long press.
	 */
	private final View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View view) {
			switch (view.getId()) {
			case R.id.color_radio0:
			case R.id.color_radio1:
			case R.id.color_radio2:
			case R.id.color_radio3:
			case R.id.color_radio4:
				view.setBackgroundColor(Color.TRANSPARENT);
				break;
			}
			return true;
		}
	};

	// color
	private ColorPickView.OnColorChangedListener mOnColorChangedListener = new ColorPickView.OnColorChangedListener() {
		@Override
		public void onColorChange(int color) {
			// The checked button shows the color live while the palette is dragged.
			mCheckedColorBox.setBackgroundColor(color);
		}

		@Override
		public void onStartTrackingTouch(int color) {

		}

		@Override
		public void onStopTrackingTouch(int color) {
			mCheckedColorBox.setBackgroundColor(color);
		}
	};

	// style speed
	private final SeekBar.OnSeekBarChangeListener mSpeedSeekBarlListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user drags are recorded, so programmatic progress changes never overwrite the
			// stored speed.
			if (fromUser) {
				mScene.setSpeedProgress(progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The final position is recorded when the drag ends.
			mScene.setSpeedProgress(seekBar.getProgress());
		}
	};

	private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup rg, int checkedId) {
			// One listener serves both radio groups, told apart by group id: the color group only
			// moves the palette target, the style group sets mScene's style.
			if (rg.getId() == R.id.custom_scene_rg_colors) {
				mCheckedColorBox = rg.findViewById(checkedId);
			} else if (rg.getId() == R.id.custom_scene_rg_style) {
				switch (checkedId) {
				case R.id.style_radio0:
					mScene.setStyle(0);
					break;
				case R.id.style_radio1:
					mScene.setStyle(1);
					break;
				case R.id.style_radio2:
					mScene.setStyle(2);
					break;
				}
			}
		}
	};

	/**
	 * Validates in order, name then colors, and returns early with a toast on the first failure,
	 * leaving the database and result untouched.
	 */
	private void save() {
		String etName = mEtName.getText().toString();

		if (etName.length() > 0) {
			mScene.setName(etName);
		} else {
			// 若名称为空，则提示
			Utoast.show(this, R.string.scene_name_not_be_null);
			Log.e(TAG, "名称为空，无法保存");
			return;
		}

		// 获取所有颜色值
		SparseArray<Object> array = new SparseArray<Object>();
		int color;
		// Each button's background color is read; transparent ones are skipped, so indices keep
		// their gaps, e.g. only buttons 0 and 2 colored gives {0: c0, 2: c2} with size 2.
		for (int i = 0; i < mRgColors.getChildCount(); i++) {
			color = ((ColorDrawable) mRgColors.getChildAt(i).getBackground())
					.getColor();

			if (color != Color.TRANSPARENT) {
				// 背景色有值的按钮
				array.put(i, color);
			}
		}
		if (array.size() > 0) {
			// 保存颜色数组
			mScene.setColorArray(array);
		} else {
			// 若没有颜色值，则提示
			Utoast.show(this,R.string.scene_select_colors);
			Log.e(TAG, "未选颜色，无法保存");
			return;
		}

		// 确保名称和颜色都有值时才保存
		SceneDB db = new SceneDB(this);
		// An id of -1 is treated as a scene not yet stored; the id returned by insert is kept in
		// mScene so the scene returned to the caller carries it.
		if (mScene.get_id() == -1) {
			// 添加时，添加到数据库
			int _id = db.insert(mScene);
			// 设置_id
			mScene.set_id(_id);
		} else {
			db.update(mScene);
		}
		db.close();

		Utoast.show(this,R.string.scene_saved);

		// Set before finish() so the overridden finish() attaches the saved scene.
		resultCode = Activity.RESULT_OK;
		finish();
	}

	/**
	 * Every call to finish() goes through here, so the back button and save both set a result; the
	 * scene is attached only after a successful save.
	 */
	@Override
	public void finish() {
		// 设置返回数据
		Intent data = new Intent(this, SceneFragment.class);
		if (resultCode == Activity.RESULT_OK) {
			// 保存成功时，通知数据已改变
			data.putExtra(SceneEntity.PARCELABLE_KEY,mScene);
		}

		setResult(resultCode, data);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
