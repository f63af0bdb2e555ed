/*
 * Fixed GATT UUIDs the device code uses: one service, command targets, notify and read
 * characteristics, and the standard client configuration descriptor. The vendor UUIDs differ only
 * in their second group.
 */
package com.calroren.sdk;

import java.util.UUID;

public final class GattUuids {

	public static class CharacteristicUuids {

		/**
		 * LupoDevice looks up notify characteristics under this service before enabling them.
		 */
		public final static UUID serviceUuid =          UUID.fromString("52233523-B000-47C5-A6A9-B1833F23B0F2");

		/**
		 * Receives the two-byte identifier/value commands built by writeCommand.
		 */
		public final static UUID commandUuid =          UUID.fromString("52233523-B031-47C5-A6A9-B1833F23B0F2");
		public final static UUID auxUuid =              UUID.fromString("52233523-B041-47C5-A6A9-B1833F23B0F2");

		public final static UUID distanceNotifyUuid =   UUID.fromString("52233523-B001-47C5-A6A9-B1833F23B0F2");
		public final static UUID motionNotifyUuid =     UUID.fromString("52233523-B002-47C5-A6A9-B1833F23B0F2");
		public final static UUID buttonNotifyUuid =     UUID.fromString("52233523-B011-47C5-A6A9-B1833F23B0F2");
		public final static UUID xNotifyUuid =          UUID.fromString("52233523-B003-47C5-A6A9-B1833F23B0F2");
		public final static UUID yNotifyUuid =          UUID.fromString("52233523-B004-47C5-A6A9-B1833F23B0F2");
		public final static UUID zNotifyUuid =          UUID.fromString("52233523-B005-47C5-A6A9-B1833F23B0F2");

		public final static UUID readUuid =             UUID.fromString("52233523-B021-47C5-A6A9-B1833F23B0F2");

		/**
		 * This is the standard Client Characteristic Configuration descriptor (0x2902) inside the
		 * Bluetooth base UUID.
		 */
		public final static UUID clientConfigUuid =     UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
	}

	public static class ExtendedUuids {

		public static class SettingUuids {

			/**
			 * Holds the same value as distanceNotifyUuid, so both constants reach one
			 * characteristic.
			 */
			public final static UUID settingControlUuid =   UUID.fromString("52233523-B001-47C5-A6A9-B1833F23B0F2");
			/**
			 * setSavedStatus writes here for any version other than 0x11.
			 */
			public final static UUID savedStatusUuid =      UUID.fromString("52233523-B051-47C5-A6A9-B1833F23B0F2");
		}

	}

}
