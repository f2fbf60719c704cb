package com.lge.media.lgxboom.device.djmode;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import lib.support.anim.ParamAnimator;
import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.MediaActivity;
import com.lge.media.lgxboom.MessageListener;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for the mix-on DJ screen. Effect buttons act as turn knobs, and pad buttons pick pads.
 * Every change is sent to the connected device over SPP.
 */
public class DjModeMixOnFragment extends BaseMusicFragment implements MessageListener {
	public static final String TAG4 = "DjModeMixOnFragment";

	// effect images
	private static final int[] flangerIconRes = new int[] {
			R.drawable.bt_mixon_btn_fx_drag_flanger_step_00,   // 0
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_01,   // 1
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_02,   // 2
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_03,   // 3
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_04,   // 4
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_05,   // 5
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_06,   // 6
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_07, // 7
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_08,   // 8
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_09,   // 9
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_10,   // 10
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_11,   // 11
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_12,   // 12
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_13,   // 13
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_14, // 14
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_15     // 15
	};

	private static final int[] phaserIconRes = new int[] {
			R.drawable.bt_mixon_btn_fx_drag_phaser_step_00,   // 0
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_01,   // 1
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_02,   // 2
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_03,   // 3
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_04,   // 4
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_05,   // 5
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_06,   // 6
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_07, // 7
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_08,   // 8
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_09,   // 9
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_10,   // 10
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_11,   // 11
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_12,   // 12
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_13,   // 13
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_14, // 14
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_15     // 15
	};

	private static final int[] wahIconRes = new int[] {
			R.drawable.bt_mixon_btn_fx_drag_wah_step_00,   // 0
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_01,   // 1
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_02,   // 2
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_03,   // 3
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_04,   // 4
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_05,   // 5
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_06,   // 6
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_07, // 7
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_08,   // 8
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_09,   // 9
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_10,   // 10
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_11,   // 11
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_12,   // 12
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_13,   // 13
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_14, // 14
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_15     // 15
	};
	private static final int[] delayIconRes = new int[] {
			R.drawable.bt_mixon_btn_fx_drag_delay_step_00,   // 0
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_01,   // 1
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_02,   // 2
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_03,   // 3
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_04,   // 4
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_05,   // 5
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_06,   // 6
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_07, // 7
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_08,   // 8
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_09,   // 9
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_10,   // 10
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_11,   // 11
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_12,   // 12
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_13,   // 13
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_14, // 14
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_15     // 15
	};

	private static final int[][] sixPadButtonIds = new int[][] {
			{ R.id.dj_mix_pro_mode1_sixpad_button1, R.id.dj_mix_pro_mode1_sixpad_button2, R.id.dj_mix_pro_mode1_sixpad_button3,
					R.id.dj_mix_pro_mode1_sixpad_button4, R.id.dj_mix_pro_mode1_sixpad_button5, R.id.dj_mix_pro_mode1_sixpad_button6},
			{ R.id.dj_mix_pro_mode2_sixpad_button1, R.id.dj_mix_pro_mode2_sixpad_button2, R.id.dj_mix_pro_mode2_sixpad_button3,
					R.id.dj_mix_pro_mode2_sixpad_button4, R.id.dj_mix_pro_mode2_sixpad_button5, R.id.dj_mix_pro_mode2_sixpad_button6},
			{ R.id.dj_mix_pro_mode3_sixpad_button1, R.id.dj_mix_pro_mode3_sixpad_button2, R.id.dj_mix_pro_mode3_sixpad_button3,
					R.id.dj_mix_pro_mode3_sixpad_button4, R.id.dj_mix_pro_mode3_sixpad_button5, R.id.dj_mix_pro_mode3_sixpad_button6}
	};

	private static final int[][] fourPadButtonIds = new int[][] {
			{ R.id.dj_mix_pro_mode1_fourpad_button1, R.id.dj_mix_pro_mode1_fourpad_button2, R.id.dj_mix_pro_mode1_fourpad_button3,
					R.id.dj_mix_pro_mode1_fourpad_button4 },
			{ R.id.dj_mix_pro_mode2_fourpad_button1, R.id.dj_mix_pro_mode2_fourpad_button2, R.id.dj_mix_pro_mode2_fourpad_button3,
					R.id.dj_mix_pro_mode2_fourpad_button4 },
			{ R.id.dj_mix_pro_mode3_fourpad_button1, R.id.dj_mix_pro_mode3_fourpad_button2, R.id.dj_mix_pro_mode3_fourpad_button3,
					R.id.dj_mix_pro_mode3_fourpad_button4 }
	};

	private static final int[][] eightPadButtonIds = new int[][] {
			{ R.id.dj_mix_pro_mode1_eightpad_button1, R.id.dj_mix_pro_mode1_eightpad_button2, R.id.dj_mix_pro_mode1_eightpad_button3,
					R.id.dj_mix_pro_mode1_eightpad_button4, R.id.dj_mix_pro_mode1_eightpad_button5, R.id.dj_mix_pro_mode1_eightpad_button6,
					R.id.dj_mix_pro_mode1_eightpad_button7, R.id.dj_mix_pro_mode1_eightpad_button8 },
			{ R.id.dj_mix_pro_mode2_eightpad_button1, R.id.dj_mix_pro_mode2_eightpad_button2, R.id.dj_mix_pro_mode2_eightpad_button3,
					R.id.dj_mix_pro_mode2_eightpad_button4, R.id.dj_mix_pro_mode2_eightpad_button5, R.id.dj_mix_pro_mode2_eightpad_button6,
					R.id.dj_mix_pro_mode2_eightpad_button7, R.id.dj_mix_pro_mode2_eightpad_button8 },
			{ R.id.dj_mix_pro_mode3_eightpad_button1, R.id.dj_mix_pro_mode3_eightpad_button2, R.id.dj_mix_pro_mode3_eightpad_button3,
					R.id.dj_mix_pro_mode3_eightpad_button4, R.id.dj_mix_pro_mode3_eightpad_button5, R.id.dj_mix_pro_mode3_eightpad_button6,
					R.id.dj_mix_pro_mode3_eightpad_button7, R.id.dj_mix_pro_mode3_eightpad_button8 }
	};


	private TextView infoText;
	private TextView labelOne;
	private TextView labelTwo;

	List<Button> buttons = new ArrayList<>();
	private boolean touchActive = false;
	private float lastTouchX = 0.0f;
	private float lastTouchY = 0.0f;
	private int effectLevel;
	ParamAnimator callback = null;
	private boolean valueSent;
	private KnobSpinThread rightSpinThread;
	private boolean busy = false;


	private View.OnClickListener decrementClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (stepIndex > 0) {
				stepIndex--;
			}
			updateCoachMark();
		}
	};
	private View.OnClickListener effectClickListener = view -> applyEffectTag(view);

	/**
	 * Turns a circular drag on the active effect button into level steps from 0 to 15. A tap
	 * without a step either activates the effect or sends 0xFF for the active one.
	 */
	private View.OnTouchListener effectTouchListener = new View.OnTouchListener() {
		private float lastAngle;
		private float anchorValue;
		private boolean anchorSet;
		private float cumulative;
		private float topBoundary;
		private float bottomBoundary;
		private int turnDirection;
		private int lastTurnDirection;
		private boolean pendingDelivery;

		{
			this.lastAngle = 0.0f;
			// 999 is a sentinel meaning no anchor yet. It lies outside the 0..360 range that
			// cumulative is kept near, so it cannot clash with a real value.
			this.anchorValue = 999.0f;
			this.anchorSet = false;
			this.cumulative = 0.0f;
			// Cumulative rotation wraps once it passes 357 going forward or drops below 0 going
			// back.
			this.topBoundary = 357.0f;
			this.bottomBoundary = 0.0f;
			this.turnDirection = 0;
			// Direction of the most recent step: 1 raises the level, -1 lowers it.
			this.lastTurnDirection = 1;
			this.pendingDelivery = false;
		}

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent)
		{
			// Without a connected device every touch is swallowed (true is still returned) and
			// nothing is sent.
			BTControllerService btController = MediaActivity.getBluetoothService();
			if ((btController != null) && (btController.getConnectedDevice() != null)) {
				int intent = motionEvent.getAction();

				// The tag must be a DjModeItem, because the code reads it without a null check.
				DjModeItem djModeItem = (DjModeItem) (view.getTag());
				switch (intent) {
					case MotionEvent.ACTION_DOWN: {
						lastTouchX = motionEvent.getX();
						lastTouchY = motionEvent.getY();
						touchActive = true;
						// Cleared on press so that release can tell a plain tap from a drag that
						// already sent a level.
						valueSent = false;

						float touchX = motionEvent.getX();
						float touchY = motionEvent.getY();
						// Only the active effect behaves as a knob. On other effects the drag is
						// ignored and release switches to that effect.
						if (djModeItem.group == btController.getConnectedDevice().getActiveMode()) {
							this.lastAngle = DjModeMixOnFragment.this.computeTouchAngle(view, view.getWidth(), view.getHeight(), touchX, touchY);
							// Keeps the grandparent container from intercepting the gesture while
							// the knob is turned. It is released again on up and on cancel.
							view.getParent().getParent().requestDisallowInterceptTouchEvent(true);
						}
						break;
					}
					case MotionEvent.ACTION_UP:
						// Reset tracking state on touch release
						this.anchorValue = 999.0f;
						this.anchorSet = false;
						view.getParent().getParent().requestDisallowInterceptTouchEvent(false);

					if (!valueSent) {
						if (djModeItem.group == btController.getConnectedDevice().getActiveMode()) {
							// Active effect tapped: send 0xFF followed by the current pad values
							byte[] devicePadData = new byte[5];
							int padIdx;

							// The first byte 0xFF goes with the effect that is already active, and
							// its pad values follow.
							devicePadData[0] = (byte) 0xFF;

							// At most 4 pad values fit after the header byte. Slots past
							// getPadCount() stay 0, and extra pads are never sent.
							for(padIdx = 0; (padIdx < (devicePadData.length - 1)) && (padIdx < btController.getConnectedDevice().getPadCount()); ++padIdx) {
								DjModeItem item = btController.getConnectedDevice().getPad(padIdx);
								devicePadData[padIdx + 1] = (byte)item.value;
							}

							// Command 42 always carries a 5 byte payload: a group or marker byte,
							// then up to 4 pad values.
							btController.sendSppData(btController.getConnectedDevice().getDeviceId(),
									42,
									5,
									devicePadData);

							String contentDescription = djModeItem.label;
							view.setContentDescription(contentDescription);
						} else {
							// Another effect tapped: send its group followed by the current pad values
							byte[] devicePadData = new byte[5];
							int padIdx;

							devicePadData[0] = (byte) djModeItem.group;

							for(padIdx = 0; (padIdx < (devicePadData.length - 1)) && (padIdx < btController.getConnectedDevice().getPadCount()); ++padIdx) {
								DjModeItem item = btController.getConnectedDevice().getPad(padIdx);
								devicePadData[padIdx + 1] = (byte)item.value;
							}

							btController.sendSppData(btController.getConnectedDevice().getDeviceId(),
									42,
									5,
									devicePadData);


							String labelTemplate = getString(R.string.label_dj_mode_dj_effect_on, djModeItem.label);
							view.setContentDescription(labelTemplate);
						}
					} else {
						// After a drag, only the spoken description is refreshed with the current
						// value. No packet is sent on release.
						String labelTemplate = getString(R.string.label_dj_mode_dj_effect_on_value, ((DjModeItem) (view.getTag())).label, Integer.valueOf(((DjModeItem) (view.getTag())).value));
						view.setContentDescription(labelTemplate);
					}

					touchActive = false;
					break;

					case MotionEvent.ACTION_MOVE: {
						float touchX = motionEvent.getX();
						float touchY = motionEvent.getY();
						// Straight-line distance from the press point, truncated to int. It only
						// sets the step threshold below.
						int distance = (int)Math.sqrt(Math.pow(touchX - lastTouchX, 2) + Math.pow(touchY - lastTouchY, 2));

						if (djModeItem.group == btController.getConnectedDevice().getActiveMode()) {
							float currentAngle = DjModeMixOnFragment.this.computeTouchAngle(view, view.getWidth(), view.getHeight(), touchX, touchY);
							// A NaN last angle makes the full current angle count as the change.
							float angleChange = Float.isNaN(this.lastAngle) ? currentAngle :
									(currentAngle - this.lastAngle);
							float wrappedChange = angleChange;

							// Correct the change when the touch crosses the 0/360 degree boundary
							if ((angleChange > 300.0f) && (currentAngle > this.lastAngle)) {
								// Example: last 10, current 350 gives a change of 340. That
								// exceeds 300, so wrappedChange becomes 370 - 350 = 20.
								// moveDirection still follows the raw change, which is positive
								// here.
								wrappedChange = (360.0f + this.lastAngle) - currentAngle;
							} else if ((angleChange < -300.0f) && (currentAngle < this.lastAngle)) {
								wrappedChange = ((360.0f - this.lastAngle) + currentAngle);
							}

							this.lastAngle = currentAngle;
							int moveDirection = angleChange > 0.0f ? 1 : -1;

							// Past the top boundary, a forward move restarts cumulative from the
							// change alone and marks a forward carry. A backward move just keeps
							// accumulating.
							if (cumulative > topBoundary) {
								if (moveDirection != -1) {
									this.cumulative = wrappedChange + 0.0f;
									this.turnDirection = 1;
								} else {
									this.cumulative = cumulative + wrappedChange;
								}
							} else if (cumulative < bottomBoundary && moveDirection != 1) {
								// Below 0 while moving back, cumulative restarts near 360 and
								// marks a backward carry.
								cumulative = wrappedChange + 360f;
								this.turnDirection = -1;
							} else {
								cumulative += wrappedChange;
							}

							// Degrees needed per step, which grows smaller as the finger moves
							// farther from the press point. Distance 0 gives 22.5, truncated to 22
							// and clamped to 20. Distance 700 gives 5. Distance 1000 gives -2,
							// clamped to 5.
							int dampenedSpeed = (int)((20 + ((100 - distance) * 0.025)));
							if (dampenedSpeed > 20) {
								dampenedSpeed = 20;
							} else if (dampenedSpeed < 5) {
								dampenedSpeed = 5;
							}

							// Initialize anchor value on first frame
							if (Float.compare(this.anchorValue, 999.0f) == 0) {
								// The first frame after a reset only records the anchor. No step
								// happens until the rotation moves past the threshold.
								this.anchorValue = cumulative;
								this.lastTurnDirection = moveDirection;
							} else if (Math.abs(this.anchorValue - cumulative) > dampenedSpeed) {
								// The first crossing after a reset queues a step and clears the
								// anchor, so the next frame sets a new anchor. Later crossings
								// move the anchor directly.
								if (!this.anchorSet) {
									this.anchorValue = 999.0f;
									this.lastTurnDirection = moveDirection;
									this.pendingDelivery = true;
									this.anchorSet = true;
								} else {
									// Handle boundary carry over for turn directions
									if (this.turnDirection != 0) {
										if (this.turnDirection == 1) {
											this.anchorValue = cumulative;
											this.lastTurnDirection = 1;
											this.pendingDelivery = true;
										} else {
											this.anchorValue = cumulative;
											this.lastTurnDirection = -1;
											this.pendingDelivery = true;
										}

										this.turnDirection = 0;
									}

									// A negative delta means cumulative grew past the anchor
									// (forward turn). A positive delta means it fell below the
									// anchor (backward turn).
									float valueDelta = this.anchorValue - cumulative;

									// Step once the rotation since the anchor exceeds the threshold
									if (valueDelta < -dampenedSpeed) {
										this.anchorValue = cumulative;
										this.lastTurnDirection = 1;
										this.pendingDelivery = true;
									} else if ((valueDelta) > dampenedSpeed) {
										this.anchorValue = cumulative;
										this.lastTurnDirection = -1;
										this.pendingDelivery = true;
									}
								}
							}

							// Execute hardware logic when tracking requirements are fulfilled
							if (touchActive && pendingDelivery) {
								// Increment
								if ((this.lastTurnDirection > 0) && (DjModeMixOnFragment.this.effectLevel < 15)) {
									DjModeMixOnFragment.this.effectLevel++;
									byte[] devicePadData = new byte[5];
									// The header byte is the active mode. Pads in the active group
									// carry the new level, and all other pads keep their stored
									// value.
									devicePadData[0] = (byte) btController.getConnectedDevice().getActiveMode();

									for(int i = 0; (i < (devicePadData.length - 1)) && (i < btController.getConnectedDevice().getPadCount()); ++i) {
										if(btController.getConnectedDevice().getActiveMode() == btController.getConnectedDevice().getPad(i).group) {
											devicePadData[i + 1] = (byte)(DjModeMixOnFragment.this.effectLevel);
										} else {
											devicePadData[i + 1] = (byte)btController.getConnectedDevice().getPad(i).value;
										}
									}
									btController.sendSppData(btController.getConnectedDevice().getDeviceId(),
											42,
											5,
											devicePadData);
								}
								// Decrement
								else if ((this.lastTurnDirection < 0) && (DjModeMixOnFragment.this.effectLevel > 0)) {
									DjModeMixOnFragment.this.effectLevel--;
									byte[] devicePadData = new byte[5];
									devicePadData[0] = (byte) btController.getConnectedDevice().getActiveMode();

									for(int i = 0; (i < (devicePadData.length - 1)) && (i < btController.getConnectedDevice().getPadCount()); ++i) {
										if(btController.getConnectedDevice().getActiveMode() == btController.getConnectedDevice().getPad(i).group) {
											devicePadData[i + 1] = (byte)(DjModeMixOnFragment.this.effectLevel);
										} else {
											devicePadData[i + 1] = (byte)btController.getConnectedDevice().getPad(i).value;
										}
									}
									btController.sendSppData(btController.getConnectedDevice().getDeviceId(),
											42,
											5,
											devicePadData);
								}

								// Cleared whether or not a packet went out, so one threshold
								// crossing yields at most one step.
								pendingDelivery = false;
								// Marks the gesture as a drag, so release will not also toggle the
								// effect.
								valueSent = true;
							}
						}
						break;
					}

					case MotionEvent.ACTION_CANCEL: {
						// 重置触摸跟踪
						this.anchorValue = 999.0f;
						this.anchorSet = false;
						view.getParent().getParent().requestDisallowInterceptTouchEvent(false);
						touchActive = false;
						break;
					}

					default:
						break;
				}
			}
			return true;
		}
	};
	/**
	 * Sends command 43 with a 2 byte payload: the group, then either a one-hot pad mask or 0. The
	 * tag must be a DjModeEntry.
	 */
	private View.OnClickListener padClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			BTControllerService btController = MediaActivity.getBluetoothService();
			DjModeEntry padMapping = (DjModeEntry)view.getTag();

			if ((btController == null) || (btController.getConnectedDevice() == null) || (padMapping == null)) {return;}

			// In this state, pads at or past the limit, or pads the device reports as unavailable,
			// only produce a toast.
			if (btController.getConnectedDevice().getPadState() == btController.getConnectedDevice().getPadLimit()) {
				if((padMapping.index >= btController.getConnectedDevice().getPadLimit()) ||
						!btController.getConnectedDevice().isPadAvailable(padMapping.group, padMapping.index) ) {
					showToast( getString(R.string.dj_pad_empty, padMapping.label) );
					return;
				}

				else if( ( padMapping.group == btController.getConnectedDevice().getFxMode() ) || (padMapping.group == 4 )) {
					// bit pattern selecting the pad within its group
					byte[] devicePadData = new byte[] {(byte) padMapping.group, (byte) (1 << padMapping.index) };
					btController.sendSppData(btController.getConnectedDevice().getDeviceId(),
							43,
							2,
							devicePadData);
					return;
				}

				else {
					// For another group, 0 is sent as the mask and the pad index is stored locally
					// as the selected pad.
					btController.sendSppData(btController.getConnectedDevice().getDeviceId(),
							43,
							2,
							new byte[] {(byte) padMapping.group, 0} );
					btController.getConnectedDevice().setSelectedPad(padMapping.index);
					return;
				}
			}

			else {
				// Outside the limit state, only the current fx group gets a mask. Group 4 gets no
				// special case here.
				if((padMapping.group == btController.getConnectedDevice().getFxMode())  ) {
					byte[] devicePadData = new byte[] {(byte) padMapping.group, (byte) (1 << padMapping.index) };
					btController.sendSppData( btController.getConnectedDevice().getDeviceId(), 43, 2, devicePadData );
					return;
				}

				else {
					btController.sendSppData( btController.getConnectedDevice().getDeviceId(), 43, 2,
							new byte[] {(byte) padMapping.group, 0 } );
					btController.getConnectedDevice().setSelectedPad(padMapping.index);
					return;
				}
			}
		}
	};

	public DjModeMixOnFragment() {
	}
}
