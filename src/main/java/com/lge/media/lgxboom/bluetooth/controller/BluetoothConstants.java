/*
 * Static lookup data for the controller: the Bluetooth serial-port UUID, six 26-entry parallel
 * arrays that give each audio source a label, a device code and four kinds of icon, and read-only
 * lists of lighting theme entries, plus emoticon, model-name and digit-label tables. No logic runs
 * beyond static initialisation. Callers read the per-source arrays by a shared index, so all six
 * must keep the same length and order.
 */
package com.lge.media.lgxboom.bluetooth.controller;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.device.lightingeffect.theme.tabhost.TabEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BluetoothConstants {
	/**
	 * Standard Bluetooth Serial Port Profile service UUID. UUID.fromString parses it once at class
	 * load, so a malformed string would throw IllegalArgumentException during class
	 * initialisation.
	 */
	public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Holds 26 values in a fixed, unsorted sequence, the same count as the per-source arrays
	 * below.
	 */
	public static final int[] sourceIndexOrder = new int[] {
			0, 25, 9, 1, 2, 3, 4, 5, 6, 7, 17, 8, 28, 18, 19, 20, 21, 22, 23, 10, 11, 12, 13,
			15, 16, 24
	};

	/**
	 * Index i here, in sourceCodes and in the four icon arrays refers to the same source. Index 0
	 * pairs navigation_bluetooth with code 7 and the bluetooth icons, and index 12 pairs
	 * navigation_opt_hdmi_arc with code 223. Adding a source means inserting at the same index in
	 * all six arrays.
	 */
	public static final int[] navigationLabels = new int[] {
			R.string.navigation_bluetooth, R.string.navigation_lgtv, R.string.navigation_soundcapsule, R.string.navigation_cd,
			R.string.navigation_ipod, R.string.navigation_sd, R.string.navigation_usb1, R.string.navigation_usb2,
			R.string.navigation_aux1, R.string.navigation_aux_mic, R.string.navigation_aux2, R.string.navigation_portable,
			R.string.navigation_opt_hdmi_arc, R.string.navigation_hdmi1, R.string.navigation_hdmi2, R.string.navigation_hdmi3,
			R.string.navigation_opt1, R.string.navigation_opt2, R.string.navigation_coax, R.string.navigation_fm_radio,
			R.string.navigation_am_radio, R.string.navigation_dab, R.string.navigation_airplay, R.string.navigation_android,
			R.string.navigation_tv_rear, R.string.navigation_tv_woofer
	};

	// Device source codes, in the same order as navigationLabels
	public static final int[] sourceCodes = {
			7, 9, 10, 16, 32, 48, 64, 65, 80, 81, 82, 96, 223, 192, 193, 194, 208, 209, 224, 129, 130, 131, 144, 160, 176, 177
			};

	/**
	 * Drawer feature icons per source. Several sources share one drawable: indices 4, 12, 18 and
	 * 22 to 25 reuse the bluetooth image, and 13 to 15 share the hdmi image, so a drawable alone
	 * does not identify a source.
	 */
	public static final int[] featureIcons = new int[] {
			R.drawable.bt_img_drawer_feature_bluetooth, R.drawable.bt_img_drawer_feature_lgtv, R.drawable.bt_img_drawer_feature_soundcapsule,
			R.drawable.bt_img_drawer_feature_cd, R.drawable.bt_img_drawer_feature_bluetooth, R.drawable.bt_img_drawer_feature_sd_card,
			R.drawable.bt_img_drawer_feature_usb, R.drawable.bt_img_drawer_feature_usb, R.drawable.bt_img_drawer_feature_aux,
			R.drawable.bt_img_drawer_feature_aux, R.drawable.bt_img_drawer_feature_aux, R.drawable.bt_img_drawer_feature_portable,
			R.drawable.bt_img_drawer_feature_bluetooth, R.drawable.bt_img_drawer_feature_hdmi, R.drawable.bt_img_drawer_feature_hdmi, R.drawable.bt_img_drawer_feature_hdmi,
			R.drawable.bt_img_drawer_feature_optical, R.drawable.bt_img_drawer_feature_optical, R.drawable.bt_img_drawer_feature_bluetooth,
			R.drawable.bt_img_drawer_feature_fm, R.drawable.bt_img_drawer_feature_am, R.drawable.bt_img_drawer_feature_dab,
			R.drawable.bt_img_drawer_feature_bluetooth, R.drawable.bt_img_drawer_feature_bluetooth, R.drawable.bt_img_drawer_feature_bluetooth,
			R.drawable.bt_img_drawer_feature_bluetooth
	};

	/**
	 * Notification icons per source. Unlike featureIcons, the hdmi indices 13 to 15 use the
	 * bluetooth icon here, and indices 4, 22 and 23 use the mobile icon.
	 */
	public static final int[] notiIcons = new int[] {
			R.drawable.bt_ic_noti_drawer_bluetooth, R.drawable.bt_ic_noti_drawer_lgtv, R.drawable.bt_ic_noti_drawer_soundcapsule,
			R.drawable.bt_ic_noti_drawer_cd, R.drawable.bt_ic_noti_drawer_mobile, R.drawable.bt_ic_noti_drawer_microsd,
			R.drawable.bt_ic_noti_drawer_usb, R.drawable.bt_ic_noti_drawer_usb, R.drawable.bt_ic_noti_drawer_aux,
			R.drawable.bt_ic_noti_drawer_aux, R.drawable.bt_ic_noti_drawer_aux, R.drawable.bt_ic_noti_drawer_portable,
			R.drawable.bt_ic_noti_drawer_bluetooth, R.drawable.bt_ic_noti_drawer_bluetooth, R.drawable.bt_ic_noti_drawer_bluetooth, R.drawable.bt_ic_noti_drawer_bluetooth,
			R.drawable.bt_ic_noti_drawer_optical, R.drawable.bt_ic_noti_drawer_optical, R.drawable.bt_ic_noti_drawer_bluetooth,
			R.drawable.bt_ic_noti_drawer_fmradio, R.drawable.bt_ic_noti_drawer_amradio, R.drawable.bt_ic_noti_drawer_dabplusradio,
			R.drawable.bt_ic_noti_drawer_mobile, R.drawable.bt_ic_noti_drawer_mobile, R.drawable.bt_ic_noti_drawer_bluetooth,
			R.drawable.bt_ic_noti_drawer_bluetooth
	};

	/**
	 * Title-button icons per source. Indices 22 and 23 (the airplay and android labels) map to the
	 * phone drawable, and index 4 uses the bluetooth one.
	 */
	public static final int[] titleIcons = new int[] {
			R.drawable.bt_music_btn_title_bluetooth, R.drawable.bt_music_btn_title_lgtv, R.drawable.bt_music_btn_title_soundcapsule2,
			R.drawable.bt_music_btn_title_cd, R.drawable.bt_music_btn_title_bluetooth, R.drawable.bt_music_btn_title_microsd,
			R.drawable.bt_music_btn_title_usb, R.drawable.bt_music_btn_title_usb, R.drawable.bt_music_btn_title_aux,
			R.drawable.bt_music_btn_title_aux, R.drawable.bt_music_btn_title_aux, R.drawable.bt_music_btn_title_portable,
			R.drawable.bt_music_btn_title_bluetooth, R.drawable.bt_music_btn_title_hdmi, R.drawable.bt_music_btn_title_hdmi,
			R.drawable.bt_music_btn_title_hdmi, R.drawable.bt_music_btn_title_optical, R.drawable.bt_music_btn_title_optical,
			R.drawable.bt_music_btn_title_bluetooth, R.drawable.bt_music_btn_title_radiofm, R.drawable.bt_music_btn_title_radioam,
			R.drawable.bt_music_btn_title_radiodabplus, R.drawable.bt_music_btn_title_phone, R.drawable.bt_music_btn_title_phone,
			R.drawable.bt_music_btn_title_bluetooth, R.drawable.bt_music_btn_title_bluetooth
	};

	/**
	 * Home-screen icons per source. Every index without its own image, including the hdmi indices
	 * 13 to 15, uses the bt drawable.
	 */
	public static final int[] homeIcons = new int[] {
			R.drawable.bt_btn_home_main_feature_function_bt, R.drawable.bt_btn_home_main_feature_function_lgtv,
			R.drawable.bt_btn_home_main_feature_function_soundcapsule, R.drawable.bt_btn_home_main_feature_function_cd,
			R.drawable.bt_btn_home_main_feature_function_bt, R.drawable.bt_btn_home_main_feature_function_sd_card,
			R.drawable.bt_btn_home_main_feature_function_usb, R.drawable.bt_btn_home_main_feature_function_usb,
			R.drawable.bt_btn_home_main_feature_function_aux, R.drawable.bt_btn_home_main_feature_function_aux,
			R.drawable.bt_btn_home_main_feature_function_aux, R.drawable.bt_btn_home_main_feature_function_portable,
			R.drawable.bt_btn_home_main_feature_function_bt, R.drawable.bt_btn_home_main_feature_function_bt,
			R.drawable.bt_btn_home_main_feature_function_bt, R.drawable.bt_btn_home_main_feature_function_bt,
			R.drawable.bt_btn_home_main_feature_function_optical, R.drawable.bt_btn_home_main_feature_function_optical,
			R.drawable.bt_btn_home_main_feature_function_bt, R.drawable.bt_btn_home_main_feature_function_radiofm,
			R.drawable.bt_btn_home_main_feature_function_radioam, R.drawable.bt_btn_home_main_feature_function_radiodabplus,
			R.drawable.bt_btn_home_main_feature_function_bt, R.drawable.bt_btn_home_main_feature_function_bt,
			R.drawable.bt_btn_home_main_feature_function_bt, R.drawable.bt_btn_home_main_feature_function_bt
	};

	/**
	 * Read-only wrapper, so add or remove throws UnsupportedOperationException. The double-brace
	 * block builds an anonymous ArrayList subclass and fills it in its instance initialiser before
	 * wrapping; in this static context no outer instance is captured.
	 */
	public static final List<Integer> excludedSources = Collections.unmodifiableList(
			new ArrayList<Integer>() {
				{
					add(21);
					add(26);
				}
			}
	);

	/**
	 * Each TabEntry pairs an integer code with a drawable. Codes run 0 to 6 for the fixed colours,
	 * then 0xFF (255) for random, so for the last entry, at position 7, the code differs from the
	 * position.
	 */
	public static final List<TabEntry> mystyleThemes = Collections.unmodifiableList(
			new ArrayList<TabEntry>() {
				{
					add(new TabEntry(0, R.drawable.bt_lighting_btn_mystyle_red));
					add(new TabEntry(1, R.drawable.bt_lighting_btn_mystyle_yellow));
					add(new TabEntry(2, R.drawable.bt_lighting_btn_mystyle_yellowgreen));
					add(new TabEntry(3, R.drawable.bt_lighting_btn_mystyle_green));
					add(new TabEntry(4, R.drawable.bt_lighting_btn_mystyle_blue));
					add(new TabEntry(5, R.drawable.bt_lighting_btn_mystyle_purple));
					add(new TabEntry(6, R.drawable.bt_lighting_btn_mystyle_redpurple));
					add(new TabEntry(0xFF, R.drawable.bt_lighting_btn_mystyle_random));
				}
			}
	);

	/**
	 * Codes jump from 1 to 7, so from the third entry on, position and code differ: position 2
	 * holds code 7 and position 6 holds code 11. 0xFF again marks random.
	 */
	public static final List<TabEntry> rhythmColorThemes = Collections.unmodifiableList(
			new ArrayList<TabEntry>() {
				{
					add(new TabEntry(0, R.drawable.lighting_rhythm_color_red));
					add(new TabEntry(1, R.drawable.lighting_rhythm_color_orange));
					add(new TabEntry(7, R.drawable.lighting_rhythm_color_yellow));
					add(new TabEntry(8, R.drawable.lighting_rhythm_color_green));
					add(new TabEntry(9, R.drawable.lighting_rhythm_color_blue));
					add(new TabEntry(10, R.drawable.lighting_rhythm_color_sky));
					add(new TabEntry(11, R.drawable.lighting_rhythm_color_purple));
					add(new TabEntry(0xFF, R.drawable.lighting_rhythm_color_random));
				}
			}
	);

	/**
	 * Consecutive codes 12 to 19 all share one drawable, so only the code tells these entries
	 * apart. The range starts right after rhythmColorThemes' highest fixed code, 11.
	 */
	public static final List<TabEntry> randomRhythmThemes = Collections.unmodifiableList(
			new ArrayList<TabEntry>() {
				{
					add(new TabEntry(12, R.drawable.lighting_rhythm_color_random));
					add(new TabEntry(13, R.drawable.lighting_rhythm_color_random));
					add(new TabEntry(14, R.drawable.lighting_rhythm_color_random));
					add(new TabEntry(15, R.drawable.lighting_rhythm_color_random));
					add(new TabEntry(16, R.drawable.lighting_rhythm_color_random));
					add(new TabEntry(17, R.drawable.lighting_rhythm_color_random));
					add(new TabEntry(18, R.drawable.lighting_rhythm_color_random));
					add(new TabEntry(19, R.drawable.lighting_rhythm_color_random));
				}
			}
	);

	/**
	 * Codes 20 to 25 follow randomRhythmThemes' 19, so no code is shared among rhythmColorThemes,
	 * randomRhythmThemes and this list. mystyleThemes does reuse 0, 1 and 0xFF.
	 */
	public static final List<TabEntry> jellybeanThemes = Collections.unmodifiableList(
			new ArrayList<TabEntry>() {
				{
					add(new TabEntry(20, R.drawable.bt_lighting_btn_jellybean_watermelon));
					add(new TabEntry(21, R.drawable.bt_lighting_btn_jellybean_veryblue));
					add(new TabEntry(22, R.drawable.bt_lighting_btn_jellybean_sourlemon));
					add(new TabEntry(23, R.drawable.bt_lighting_btn_jellybean_bubblegum));
					add(new TabEntry(24, R.drawable.bt_lighting_btn_jellybean_verycherry));
					add(new TabEntry(25, R.drawable.bt_lighting_btn_jellybean_blended));
				}
			}
	);

	/**
	 * Index 0 is the default image, and index n from 1 to 6 maps to emoticon_0n; for example,
	 * index 3 gives bt_img_multi_emoticon_03.
	 */
	public static final int[] emoticonIcons = new int[] {
			R.drawable.bt_img_multi_emoticon_default, R.drawable.bt_img_multi_emoticon_01, R.drawable.bt_img_multi_emoticon_02,
			R.drawable.bt_img_multi_emoticon_03, R.drawable.bt_img_multi_emoticon_04, R.drawable.bt_img_multi_emoticon_05,
			R.drawable.bt_img_multi_emoticon_06
	};

	/**
	 * The trailing comma is legal in a Java array initialiser and adds no entry, so there are two
	 * names. final fixes only the reference, so the elements stay writable.
	 */
	public final static String[] speakerModelNames = {
			"Music Flow P5",
			"NP5550",
	};

	public final static String[] rlModelNames = {
			"RL4"
	};

	/**
	 * Indexed by digit value: digitLabels[7] is label_seven. Any index outside 0 to 9 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int[] digitLabels = new int[] {
			R.string.label_zero, R.string.label_one, R.string.label_two, R.string.label_three, R.string.label_four,
			R.string.label_five, R.string.label_six, R.string.label_seven, R.string.label_eight, R.string.label_nine
		};

}
