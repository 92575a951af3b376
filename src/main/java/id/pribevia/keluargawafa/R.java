package id.pribevia.keluargawafa;

public final class R {
	private R() {}

	/** Resource identifiers used by the native Android wrapper. */

	public static final class drawable {
		private drawable() {}

		public static int ic_launcher = 0x7f010000;
	}

	public static final class raw {
		private raw() {}

		// Azan sound used by the prayer notification channel.
		public static int azan = 0x7f020000;
	}

	public static final class style {
		private style() {}

		public static int AppTheme = 0x7f030000;
	}
}
