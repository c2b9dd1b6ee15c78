/*
 * Builds and drives an in-game settings overlay: a translucent vertical panel holding a ListView
 * of section headers, two-choice toggles and 0–100 sliders, with a close button beneath it. show()
 * chooses which item ids to list and attaches the still-invisible panel, then repeated tick()
 * calls move through the phases so that show1() starts a 250 ms slide-down one tick later. Row
 * taps flip values held in the Avg context's globaldata or navigationbar and call
 * notifyDataSetChanged, so the adapter rebuilds each row from the stored values. Sliders write
 * values as they move, and hide() slides the panel up, then detaches it and clears key state.
 */
package jp.garrerix.tsuriotsu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The view tree is built once in the constructor and kept for the life of the object, so show()
 * and hide() only attach, animate and detach it, while each row is rebuilt on every adapter
 * refresh.
 */
public class TConfig {
	/**
	 * Item ids are stored in itemList and switched on by both the click listener and the adapter;
	 * the four ItemCaption ids are header rows drawn as images and are not clickable.
	 */
	private static final int ItemCaptionText      =  0;
	private static final int ItemMessageSpeed     =  1;
	private static final int ItemAutoSpeed        =  2;
	private static final int ItemSkipMode         =  3;
	private static final int ItemCaptionSystem    =  4;
	private static final int ItemEffectMode       =  5;
	private static final int ItemVibrationMode    =  6;
	private static final int ItemAnimOffSkipping  =  7;
	private static final int ItemCaptionSound     =  8;
	private static final int ItemBGMVolume        =  9;
	private static final int ItemSEVolume         = 10;
	private static final int ItemVoiceVolume      = 11;
	private static final int ItemVoiceMode        = 12;
	private static final int ItemVoiceCut         = 13;
	private static final int ItemCaptionOther     = 14;
	private static final int ItemStore            = 15;
	private static final int ItemOther            = 16;
	private static final int ItemNavigationBar    = 17;
	private static final int ItemReset            = 18;
	private static final int ItemTranslation      = 19;
	private static final int ItemRuby			  = 20;
	private static final int ItemStudy			  = 21;

	/**
	 * tick() steps phase from PhaseShow to PhaseShow1 and then to PhaseShowWait, the slide-in
	 * animation's end sets PhaseTick, and the runnable posted by hide() puts it back to PhaseNone.
	 */
	private static final int PhaseNone    = 0;
	private static final int PhaseShow    = 1;
	private static final int PhaseShow1   = 2;
	private static final int PhaseShow2   = 3;
	private static final int PhaseShowWait= 4;
	private static final int PhaseTick    = 5;

	/**
	 * Colours are ARGB ints, so the 0xc0 alpha of ConfigBackgroundColor makes the panel about 75%
	 * opaque black (192/255); font sizes go to TextView.setTextSize(float) and are therefore in
	 * sp.
	 */
	private static final int ConfigDisableFontColor         = 0xff606060;
	private static final int ConfigEnableFontColor          = 0xffe0e0e0;
	private static final int ConfigCaptionFontSize          =         18;
	private static final int ConfigCaptionHelpFontSize      =         12;
	private static final int ConfigCaptionFontColor         = 0xffe0e0e0;
	private static final int ConfigCaptionHelpFontColor     = 0xff808080;
	private static final int ConfigCaptionDisabledFontColor = 0xffa0a0a0;
	private static final int ConfigBackgroundColor          = 0xc0000000;
	private static final int ConfigSelectCursorColor        = 0x80808080;
	
	private Context context;
	private FrameLayout frameLayout;
	private LinearLayout layout;
	private Button button;
	private ListView listView;
	private ListConfigAdapter listConfigAdapter;
	private GestureDetector gestureDetector;
	/**
	 * Set to true by onLongPress and back to false on every onDown of the gesture detector
	 * attached to the list.
	 */
	private boolean longtap;
	/**
	 * One of the Phase constants; it is read by tick() and written by tick(), show(), show1()'s
	 * animation end and hide()'s posted runnable.
	 */
	private int phase;
	private float captionFontsize;
	private float captionHelpFontSize;
	/**
	 * True from the moment a slide animation is set until it finishes; the close button ignores
	 * taps while it is true.
	 */
	private boolean isAnime;

	/**
	 * Master list of rows in display order; show() either uses it as it is or copies a filtered
	 * subset into itemList.
	 */
	private static final int ItemList[] = {
		ItemCaptionText,
		ItemMessageSpeed,
		ItemAutoSpeed,
		ItemSkipMode,
		ItemCaptionSystem,
		ItemEffectMode,
		ItemVibrationMode,
		ItemCaptionSound,
		ItemBGMVolume,
		ItemSEVolume,
		ItemVoiceVolume,
		ItemVoiceMode,
		ItemVoiceCut,
		ItemCaptionOther,
		ItemStore,
		ItemOther,
		ItemNavigationBar,
		ItemReset,
	};
	/**
	 * Item ids currently shown, indexed by list position; it stays empty until the first show(),
	 * so before then getCount() returns 0.
	 */
	private int itemList[] = {};

	private final AdapterView.OnItemClickListener configOnItemClickListener;

	/**
	 * Builds the full panel but neither attaches nor shows it; the listeners declared as field
	 * initialisers already exist when this body runs.
	 */
	TConfig(Context context, FrameLayout frameLayout, TScreenStatus screenStatus) {
		configOnItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions are mapped through itemList, so taps still reach the right setting
				// when show() has filtered items out.
				int n = itemList[position];
				switch (n) {
					// Each toggle case inverts one stored value and calls notifyDataSetChanged so
					// that getView redraws which label is highlighted; ids with no case here, the
					// sliders included, do nothing on tap.
					case ItemSkipMode:
						((Avg)TConfig.this.context).globaldata.environment.setSkipMode(!((Avg)TConfig.this.context).globaldata.environment.getSkipMode());
						listConfigAdapter.notifyDataSetChanged();
						break;
					case ItemEffectMode:
						((Avg)TConfig.this.context).globaldata.environment.setEffectMode(!((Avg)TConfig.this.context).globaldata.environment.getEffectMode());
						listConfigAdapter.notifyDataSetChanged();
						break;
					case ItemVibrationMode:
						((Avg)TConfig.this.context).globaldata.environment.setVibrationMode(!((Avg)TConfig.this.context).globaldata.environment.getVibrationMode());
						listConfigAdapter.notifyDataSetChanged();
						break;
					case ItemAnimOffSkipping:
						((Avg)TConfig.this.context).globaldata.environment.setAnimOffSkipping(!((Avg)TConfig.this.context).globaldata.environment.getAnimOffSkipping());
						listConfigAdapter.notifyDataSetChanged();
						break;
					case ItemVoiceMode:
						((Avg)TConfig.this.context).globaldata.environment.setVoiceMode(!((Avg)TConfig.this.context).globaldata.environment.getVoiceMode());
						listConfigAdapter.notifyDataSetChanged();
						break;
					case ItemVoiceCut:
						((Avg)TConfig.this.context).globaldata.environment.setVoiceCut(!((Avg)TConfig.this.context).globaldata.environment.getVoiceCut());
						listConfigAdapter.notifyDataSetChanged();
						break;
					// Store mode is an int: any nonzero value becomes 0 and 0 becomes 1, so a
					// stored 2 goes to 0; getView highlights the second label only when the value
					// is exactly 1.
					case ItemStore:
						((Avg)TConfig.this.context).globaldata.environment.setStoreMode(((Avg)TConfig.this.context).globaldata.environment.getStoreMode() != 0 ? 0 : 1);
						listConfigAdapter.notifyDataSetChanged();
						break;
					// The global flag is stored as a string but read as an int; 0 becomes "1" and
					// any other value becomes "0", and getView uses the int directly as the
					// highlighted index.
					case ItemOther:
						((Avg)TConfig.this.context).globaldata.flags.setGlobalFlag("$ss_flag", ((Avg)TConfig.this.context).globaldata.flags.getGlobalFlagInt("$ss_flag") == 0 ? "1" : "0");
						listConfigAdapter.notifyDataSetChanged();
						break;
					// The navigation bar flag is saved at once, so the change persists even if the
					// panel is closed right after.
					case ItemNavigationBar:
						((Avg)TConfig.this.context).navigationbar.hide = !((Avg)TConfig.this.context).navigationbar.hide;
						((Avg)TConfig.this.context).navigationbar.save();
						listConfigAdapter.notifyDataSetChanged();
						break;
					// Reset applies nothing until the positive button is pressed; the dialog is
					// built fresh on every tap.
					case ItemReset:
						AlertDialog.Builder builder = new AlertDialog.Builder(TConfig.this.context);
						builder.setMessage(R.string.config_reset_dialog_message);
						builder.setPositiveButton(R.string.config_reset_dialog_yes, new DialogInterface.OnClickListener() {
							// After resetConfig the navigation bar flag goes back to initial() and
							// is saved, the three player volumes are pushed from the reset
							// environment values with false as the second argument (the sliders
							// pass true), and the list is redrawn.
							public void onClick(DialogInterface dialog, int which) {
								((Avg)TConfig.this.context).globaldata.resetConfig();
								((Avg)TConfig.this.context).navigationbar.hide = ((Avg)TConfig.this.context).navigationbar.initial();
								((Avg)TConfig.this.context).navigationbar.save();
								((Avg)TConfig.this.context).tmediaplayer.setVolumeBGM(((Avg)TConfig.this.context).globaldata.environment.getBGMVolume(), false);
								((Avg)TConfig.this.context).tmediaplayer.setVolumeSE(((Avg)TConfig.this.context).globaldata.environment.getSEVolume(), false);
								((Avg)TConfig.this.context).tmediaplayer.setVolumeVoice(((Avg)TConfig.this.context).globaldata.environment.getVoiceVolume(), false);
								TConfig.this.listConfigAdapter.notifyDataSetChanged();
							}
						});
						// Both the negative button and cancel leave every setting untouched;
						// setCancelable(true) lets back or an outside tap dismiss the dialog.
						builder.setNegativeButton(R.string.config_reset_dialog_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
							}
						});
						builder.setCancelable(true);
						Dialog dialog = builder.create();
						dialog.show();
						break;
				}
			}
		};

		this.context = context;
		this.frameLayout = frameLayout;
		this.captionFontsize = ConfigCaptionFontSize;
		this.captionHelpFontSize = ConfigCaptionHelpFontSize;

		// Close-bar height in pixels is 32 times the density, with a floor of 48: f=1 gives 32, so
		// 48 is used; f=1.5 gives 48; f=2 gives 64.
		float f = TCanvas.getPixelDensity(context);

		final int cb = 32 * f >= 48 ? ((int)(32 * f)) : 48;

		this.layout = new LinearLayout(context);
		// The overlay covers exactly the surface rectangle, offset by the screen status left and
		// top margins.
		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(screenStatus.surfaceWidth, screenStatus.surfaceHeight, Gravity.LEFT | Gravity.TOP);
		frameLayoutParams.leftMargin = screenStatus.left;
		frameLayoutParams.topMargin = screenStatus.top;
		layout.setLayoutParams(frameLayoutParams);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(ConfigBackgroundColor);

		// The selector has only a pressed state, so the grey translucent cursor shows only while a
		// row is held down.
		StateListDrawable stateListDrawable = new StateListDrawable();
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setShape(GradientDrawable.RECTANGLE);
		gradientDrawable.setColor(ConfigSelectCursorColor);
		stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, gradientDrawable);

		gestureDetector = new GestureDetector(this.context, simpleOnGestureListener);
		listConfigAdapter = new ListConfigAdapter(this.context);
		this.listView = new ListView(context);
		// The list is cb pixels shorter than the surface, which leaves room for the close bar
		// added below it in the vertical layout.
		this.listView.setLayoutParams(new FrameLayout.LayoutParams(screenStatus.surfaceWidth, screenStatus.surfaceHeight - cb, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));
		this.listView.setAdapter(listConfigAdapter);
		this.listConfigAdapter.notifyDataSetChanged();
		this.listView.setOnTouchListener(configOnTouchListener);
		this.listView.setOnItemClickListener(configOnItemClickListener);
		this.listView.setSelector(stateListDrawable);
		// A cache colour hint of 0 and no fading edge let the translucent panel background show
		// through while the list scrolls.
		this.listView.setCacheColorHint(0);
		this.listView.setFadingEdgeLength(0);

		LinearLayout linearLayout = new LinearLayout(context);
		// 17 is Gravity.CENTER, and -1 in the layout params is MATCH_PARENT.
		linearLayout.setGravity(17);
		linearLayout.setBackgroundDrawable((BitmapDrawable)context.getResources().getDrawable(R.drawable.close_back));
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

		button = new Button(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(cb);
		// The button keeps an 80:48 aspect ratio, so cb=48 gives a width of 80 and cb=64 gives 106
		// (106.67 truncated).
		button.setWidth((int)(cb / 48.0f * 80.0f));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				LogUtil.log("onClick");
				// Taps are ignored during a slide so that hide cannot restart in the middle of an
				// animation.
				if (!isAnime) {
					TConfig.this.hide();
				}
			}
		});

		linearLayout.addView(button);
		this.layout.addView(listView);
		this.layout.addView(linearLayout);
		// The panel starts invisible; show1's onAnimationStart makes it visible.
		this.layout.setVisibility(View.INVISIBLE);

		this.phase = PhaseNone;
		this.isAnime = false;
	}

	/**
	 * itemList is rebuilt from ItemList on every call, so the store and voice flags are read again
	 * each time the panel opens.
	 */
	public void show() {
		itemList = ItemList;
		if (!((Avg)this.context).storePackageFlag || !((Avg)this.context).settings.voiceUse) {
			// 機能制限時の項目内容
			int length = itemList.length;
			int i = length;
			if (!((Avg)this.context).storePackageFlag) {
				i--;
			}
			if (!((Avg)this.context).settings.voiceUse) {
				i -= 3;	// 音声機能OFF時の制限
			}
			itemList = new int[i];
			i = 0;
			// Filtering keeps the ItemList order and drops only the four dependent ids.
			for (int tmp : ItemList) {
				if ((tmp == ItemStore && !((Avg)this.context).storePackageFlag)
						|| (tmp == ItemVoiceVolume && !((Avg)this.context).settings.voiceUse)
						|| (tmp == ItemVoiceMode && !((Avg)this.context).settings.voiceUse)
						|| (tmp == ItemVoiceCut && !((Avg)this.context).settings.voiceUse)) {
					continue;
				}
				itemList[i++] = tmp;
			}
		}
		// The layout is attached while still invisible; the slide starts only when tick() reaches
		// PhaseShow1.
		frameLayout.addView(layout);
		phase = PhaseShow;
	}

	/**
	 * Slides the panel from its own height above the top down to 0 over 250 ms; tick() calls it
	 * one tick after show() attached the view, and it reads getHeight() at that moment.
	 */
	public void show1() {
		TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, -layout.getHeight(), 0.0f);
		translateAnimation.setDuration(250L);
		// Fill-after keeps the end position, so the panel stays in place after the animation.
		translateAnimation.setFillAfter(true);
		translateAnimation.setFillEnabled(true);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				layout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				phase = PhaseTick;
				isAnime = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		// setAnimation only attaches the animation, which starts when the view is next drawn; the
		// invalidate on tCanvasDelta comes right after.
		layout.setAnimation(translateAnimation);
		isAnime = true;
		// Refreshes the rows so that they show the current stored values when the panel appears.
		listConfigAdapter.notifyDataSetChanged();
		((Avg)context).tCanvasDelta.invalidate();
	}

	/**
	 * Clears the selection, slides the panel up by its height over 250 ms and, once that ends,
	 * detaches it and resets the state.
	 */
	public void hide() {
		listView.setSelection(-1);
		listView.invalidateViews();

		TranslateAnimation translateAnimation = new TranslateAnimation(
				0.0f, 0.0f,
				0.0f, -layout.getHeight());
		translateAnimation.setDuration(250L);
		translateAnimation.setFillAfter(true);
		translateAnimation.setFillEnabled(true);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Posting moves the detach out of the animation-end callback to a later turn of
				// the current thread's message loop.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						// After the panel is hidden and detached, the context's tKey state and key
						// code are cleared, and phase returns to PhaseNone so that tick() reports
						// false again.
						layout.setVisibility(View.INVISIBLE);
						frameLayout.removeView(layout);
						((Avg) context).tKey.clear();
						((Avg) context).tKey.clearKeyCode();
						phase = PhaseNone;
						isAnime = false;
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		layout.setAnimation(translateAnimation);
		isAnime = true;
		listConfigAdapter.notifyDataSetChanged();
		((Avg)context).tCanvasDelta.invalidate();
	}

	public void setVisible(boolean sw) {
		if (sw) {
			show();
		} else {
			hide();
		}
	}

	/**
	 * Reports view visibility, not phase: it is false between show() and the start of the
	 * slide-in, and still true during the slide-out until the posted runnable runs.
	 */
	public boolean getVisible() {
		return layout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Returns false only in PhaseNone; PhaseShowWait and any other value fall through to the final
	 * return true.
	 */
	public boolean tick() { //TConfigのtickメソッド
		switch (phase) {
			case PhaseNone:
				return false;
			case PhaseShow:
				phase = PhaseShow1;
				return true;
			case PhaseShow1:
				show1();
				phase = PhaseShowWait;
				return true;
			case PhaseTick:
				return true;
		}
		return true;
	}


	/**
	 * Every getView builds a new row and ignores convertView, so each refresh reflects the stored
	 * settings at that moment.
	 */
	private class ListConfigAdapter extends BaseAdapter {
		private Context context;

		public ListConfigAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return itemList.length;
		}

		/**
		 * No item objects exist; rows are resolved through itemList by position.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Header rows report disabled, so the ListView neither delivers clicks for them nor shows
		 * the pressed cursor on them.
		 */
		public boolean isEnabled(int position) {
			boolean flg = true;
			switch (itemList[position]) {
			case ItemCaptionText:
			case ItemCaptionSystem:
			case ItemCaptionSound:
			case ItemCaptionOther:
				flg = false;
				break;
			}
			return flg;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			int n = itemList[position];
			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			if (n == ItemCaptionText 	|| n == ItemCaptionSystem || n == ItemCaptionSound || n == ItemCaptionOther) {
				ImageView imageView = new ImageView(context);
				imageView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
				imageView.setImageResource(n == ItemCaptionText? R.drawable.config_caption_text : n == ItemCaptionSystem? R.drawable.config_caption_system : n == ItemCaptionSound? R.drawable.config_caption_sound : R.drawable.config_caption_other);
				imageView.setBackgroundResource(R.drawable.config_back);
				imageView.setScaleType(ImageView.ScaleType.FIT_START);
				linearLayout.addView(imageView);

			} else {
				Avg avg = (Avg)context;
				// Row padding is 16 times the screen magnification, truncated to int.
				Params params = new Params(context, linearLayout, (int)(avg.tScreenStatus.magnification * 16));
				// -1 is 0xffffffff, opaque white.
				params.tvCaption.setTextColor(-1);
				switch (n) {
					case ItemMessageSpeed:
						// The speed sliders are inverted: a stored 30 shows progress 70, and
						// dragging to 90 stores 10. The listener is attached after setSeekBarItem
						// has set the progress, so building the row does not write back.
						setSeekBarItem(params,
										R.string.config_caption_message_speed,
										R.string.config_help_message_speed,
										R.string.config_seekbar_slow,
										R.string.config_seekbar_fast,
										100 - avg.globaldata.environment.getMessageSpeed()).setOnSeekBarChangeListener(
										new SeekBar.OnSeekBarChangeListener() {
											@Override
											public void onStopTrackingTouch(SeekBar seekBar) {
											}

											@Override
											public void onStartTrackingTouch(SeekBar seekBar) {
											}

										@Override
										public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
												avg.globaldata.environment.setMessageSpeed(100 - progress);
											}
										}
                                );
						break;

					case ItemAutoSpeed:
						setSeekBarItem(
									params,
									R.string.config_caption_auto_speed,
									R.string.config_help_auto_speed,
									R.string.config_seekbar_slow,
									R.string.config_seekbar_fast,
									100 - avg.globaldata.environment.getAutoSpeed()
									).setOnSeekBarChangeListener(
										new SeekBar.OnSeekBarChangeListener() {
										@Override
										public void onStopTrackingTouch(SeekBar seekBar) {
										}

										@Override
										public void onStartTrackingTouch(SeekBar seekBar) {
										}

										@Override
										public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
												avg.globaldata.environment.setAutoSpeed(100 - progress);
											}
										}
								);
						break;

					// Two-choice rows pass the index of the highlighted label; here true selects
					// the second label.
					case ItemSkipMode:
						setSelectItem(
									params,
									R.string.config_caption_skip_mode,
									R.string.config_help_skip_mode,
									new int[]{
										R.string.config_skip_kidoku,
										R.string.config_skip_midoku},
									avg.globaldata.environment.getSkipMode() ? 1 : 0
									);
						break;

					case ItemEffectMode:
						setSelectItem(
									params,
									R.string.config_caption_screen_effect,
									R.string.config_help_screen_effect,
									new int[]{
										R.string.config_disabled,
										R.string.config_enabled},
									avg.globaldata.environment.getEffectMode() ? 1 : 0
									);
						break;

					case ItemVibrationMode:
						setSelectItem(
									params,
									R.string.config_caption_vibration,
									R.string.config_help_vibration,
									new int[]{
										R.string.config_disabled,
										R.string.config_enabled},
									avg.globaldata.environment.getVibrationMode() ? 1 : 0
									);
						break;

					// This mapping is inverted: true highlights the first label (index 0).
					case ItemAnimOffSkipping:
						setSelectItem(
									params,
									R.string.config_caption_animstop_skipping,
									R.string.config_help_animstop_skipping,
									new int[]{
										R.string.config_anim_skip_stop,
										R.string.config_anim_skip_nostop},
									avg.globaldata.environment.getAnimOffSkipping() ? 0 : 1
									);
						break;

					// Volume sliders read the environment value for display but write every change
					// through tmediaplayer with true as the second argument.
					case ItemBGMVolume:
						setSeekBarItem(
							params,
							R.string.config_caption_bgm_volume,
							R.string.config_help_bgm_volume,
							R.string.config_seekbar_min,
							R.string.config_seekbar_max,
							avg.globaldata.environment.getBGMVolume()
							).setOnSeekBarChangeListener(
									new SeekBar.OnSeekBarChangeListener() {
									@Override
									public void onStopTrackingTouch(SeekBar seekBar) {
									}

									@Override
									public void onStartTrackingTouch(SeekBar seekBar) {
									}

									@Override
									public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
											avg.tmediaplayer.setVolumeBGM(progress, true);
										}
									}
                            );
						break;

					case ItemSEVolume:
						setSeekBarItem(
							params,
							R.string.config_caption_se_volume,
							R.string.config_help_se_volume,
							R.string.config_seekbar_min,
							R.string.config_seekbar_max,
							avg.globaldata.environment.getSEVolume()
							).setOnSeekBarChangeListener(
									new SeekBar.OnSeekBarChangeListener() {
									@Override
									public void onStopTrackingTouch(SeekBar seekBar) {
									}

									@Override
									public void onStartTrackingTouch(SeekBar seekBar) {
									}

									@Override
									public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
											avg.tmediaplayer.setVolumeSE(progress, true);
										}
									}
                            );
						break;

					case ItemVoiceVolume:
						setSeekBarItem(
							params,
							R.string.config_caption_voice_volume,
							R.string.config_help_voice_volume,
							R.string.config_seekbar_min,
							R.string.config_seekbar_max,
							avg.globaldata.environment.getVoiceVolume()
							).setOnSeekBarChangeListener(
									new SeekBar.OnSeekBarChangeListener() {
									@Override
									public void onStopTrackingTouch(SeekBar seekBar) {
									}

									@Override
									public void onStartTrackingTouch(SeekBar seekBar) {
									}

									@Override
									public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
											avg.tmediaplayer.setVolumeVoice(progress, true);
										}
									}
                            );
						break;

					case ItemVoiceMode:
						setSelectItem(
							params,
							R.string.config_caption_voice_mode,
							R.string.config_help_voice_mode,
							new int[]{
								R.string.config_disabled,
								R.string.config_enabled
								},
								avg.globaldata.environment.getVoiceMode() ? 1 : 0
							);
						break;

					case ItemVoiceCut:
						setSelectItem(
							params,
							R.string.config_caption_voice_cut,
							R.string.config_help_voice_cut,
							new int[]{
								R.string.config_disabled,
								R.string.config_enabled
								},
								avg.globaldata.environment.getVoiceCut() ? 1 : 0
							);
						break;

					case ItemStore:
						setSelectItem(
							params,
							R.string.config_caption_store,
							R.string.config_help_store,
							new int[]{
								R.string.config_no,
								R.string.config_yes
								},
								avg.globaldata.environment.getStoreMode() == 1 ? 1 : 0
							);
						break;

					// The flag's int value is the highlighted index directly, so a value other
					// than 0 or 1 highlights neither label.
					case ItemOther:
						setSelectItem(
							params,
							R.string.config_caption_other,
							R.string.config_help_other,
							new int[]{
								R.string.config_other_switch2,
								R.string.config_other_switch1
								},
								avg.globaldata.flags.getGlobalFlagInt("$ss_flag")
							);
						break;

					// Inverted: index 1 (the show label) is highlighted when hide is false.
					case ItemNavigationBar:
						setSelectItem(
										params,
										R.string.config_caption_navibar,
										R.string.config_help_navibar,
										new int[]{
											R.string.config_navigationbar_hide,
											R.string.config_navigationbar_show
											},
										!avg.navigationbar.hide ? 1 : 0
										);
						break;

					// This row shows only text; the confirmation dialog opens from the click
					// listener.
					case ItemReset:
						params.tvCaption.setText(R.string.config_caption_reset);
						params.tvHelp.setText(R.string.config_help_reset);
						break;
				}
			}
			return linearLayout;
		}

		/**
		 * Adds one label per entry of array to layout2, bright for index n and dim for the others;
		 * if n is out of range, every label is dim.
		 */
		private void setSelectItem(Params params, int captionId, int helpId, int[] array, int n) {
			params.tvCaption.setText(captionId);
			params.tvHelp.setText(helpId);

			for (int i = 0; i < array.length; i++) {
				TextView textView = new TextView(context);
				textView.setTextSize(captionFontsize);
				textView.setTextColor(i == n ? ConfigEnableFontColor : ConfigDisableFontColor);
				textView.setText(array[i]);
				textView.setPadding(params.padding, 0, params.padding, 0);
				params.layout2.addView(textView);
			}
		}

		/**
		 * Adds a 0–100 slider, 320 by 36 times the magnification, to layout2, and a row of min/max
		 * labels under the help text; it returns the slider so the caller can attach its listener.
		 */
		private SeekBar setSeekBarItem(Params params, int captionId, int helpId, int helpId1, int helpId2, int n) {
			params.tvCaption.setText(captionId);
			params.tvHelp.setText(helpId);
			int seekBarWidth = (int)(320 * ((Avg)context).tScreenStatus.magnification);
			int seekBarHeight = (int)(36 * ((Avg)context).tScreenStatus.magnification);
			SeekBar seekBar = new SeekBar(context);
			FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(seekBarWidth, seekBarHeight);
			frameLayoutParams.gravity = Gravity.NO_GRAVITY;
			seekBar.setLayoutParams(frameLayoutParams);
			seekBar.setPadding(params.padding, 0, params.padding, 0);
			seekBar.setMax(100);
			seekBar.setProgress(n);
			params.layout2.addView(seekBar);

			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.setGravity(Gravity.RIGHT);
			// The label row is right-aligned and exactly seekBarWidth wide, so the two labels sit
			// under the slider's ends.
			params.layout3.addView(linearLayout, new  LinearLayout.LayoutParams(-1, -1));

			LinearLayout linearLayout1 = new LinearLayout(context);
			linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.addView(linearLayout1, new  LinearLayout.LayoutParams(seekBarWidth, -2));

			TextView statusTextView = new TextView(context);
			statusTextView.setTextSize(captionHelpFontSize);
			statusTextView.setTextColor(ConfigCaptionHelpFontColor);
			statusTextView.setText(helpId1);
			statusTextView.setPadding(params.padding, 0, 0, 0);
			linearLayout1.addView(statusTextView);

			statusTextView = new TextView(context);
			statusTextView.setGravity(Gravity.RIGHT);
			statusTextView.setTextSize(captionHelpFontSize);
			statusTextView.setTextColor(ConfigCaptionHelpFontColor);
			statusTextView.setText(helpId2);
			statusTextView.setPadding(0, 0, params.padding, 0);
			linearLayout1.addView(statusTextView, new  LinearLayout.LayoutParams(-1, -2));

			return seekBar;
		}




		/**
		 * Row skeleton: layout1 holds the caption with layout2 (the controls, right-aligned) after
		 * it, and layout3 holds the help text plus any slider labels. The constructor adds both to
		 * the given row in that order.
		 */
		private class Params {
			final LinearLayout layout1;
			final LinearLayout layout2;
			final LinearLayout layout3;
			final TextView tvCaption;
			final TextView tvHelp;
			final int padding;

			private Params(
					Context context,
					LinearLayout linearLayout,
					int padding
			) {
				this.padding = padding;
				layout1 = new LinearLayout(context);
				layout1.setOrientation(LinearLayout.HORIZONTAL);
				layout2 = new LinearLayout(context);
				layout2.setOrientation(LinearLayout.HORIZONTAL);
				layout2.setGravity(Gravity.RIGHT);
				// -2 is WRAP_CONTENT; the cast is needed to set LinearLayout gravity on the
				// params.
				ViewGroup.LayoutParams p = new  LinearLayout.LayoutParams(-1, -2);
				((LinearLayout.LayoutParams)p).gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				layout2.setLayoutParams(p);
				layout3 = new LinearLayout(context);
				layout3.setOrientation(LinearLayout.HORIZONTAL);

				tvCaption = new TextView(context);
				tvCaption.setTextSize(captionFontsize);
				tvCaption.setTextColor(ConfigCaptionFontColor);
				tvCaption.setPadding(padding  * 2, 4, padding  * 2, 2);
				layout1.addView(tvCaption);
				linearLayout.addView(layout1);

				tvHelp = new TextView(context);
				tvHelp.setTextSize(captionHelpFontSize);
				tvHelp.setTextColor(ConfigCaptionHelpFontColor);
				tvHelp.setPadding(padding * 2, 2, padding * 2, 4);
				layout3.addView(tvHelp);
				linearLayout.addView(layout3);
				layout1.addView(layout2);
			}
		}
	}

	private static class ViewHolder {
		TextView tvCaption;
		TextView[] tvItem = new TextView[3];
		TextView tvHelp;
		SeekBar sbVolume;
	}

	/**
	 * Records in longtap whether the current touch became a long press.
	 */
	private final android.view.GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new android.view.GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			longtap = false;
			return super.onDown(e);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			longtap = true;
			super.onLongPress(e);
		}
	};

	/**
	 * Feeds every list touch to the gesture detector and returns false, so the ListView still
	 * handles scrolling and item clicks.
	 */
	private final View.OnTouchListener configOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			gestureDetector.onTouchEvent(event);
			return false;
		}
	};

}
