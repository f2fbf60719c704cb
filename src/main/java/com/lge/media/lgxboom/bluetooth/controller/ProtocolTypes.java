/*
 * Enums whose constants each carry one protocol byte; ControlCommand also maps a received byte
 * back to its constant.
 */
package com.lge.media.lgxboom.bluetooth.controller;

public class ProtocolTypes {
	public enum EqualizerMode {
		ERROR((byte)0xFF),
		DEFAULT((byte)0x00),
		USER_EQ((byte)0x01);

		private final byte value;

		EqualizerMode(int value) {
			this.value = (byte)value;
		}

		public byte getValue() {
			return value;
		}
	}
	public enum ControlCommand {
		ERROR((byte)0xFF),
		CURRENT_STATUS((byte)0x00),
		CHANGE_SPECIFIC_BAND_LEVEL((byte)0x01),
		RESET((byte)0x02);

		private final byte code;

		ControlCommand(int code) {
			this.code = (byte)code;
		}

		/**
		 * Scans values() in order. Any byte with no matching code, such as 0x05, yields ERROR, and
		 * so does 0xFF.
		 */
		public static ControlCommand fromCode(byte code) {
			for (ControlCommand value: values()) {
				if (value.code == code) {
					return value;
				}
			}
			return ERROR;
		}

		public byte getCode() {
			return code;
		}
	}
}
