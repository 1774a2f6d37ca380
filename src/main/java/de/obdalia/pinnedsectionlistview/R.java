package de.obdalia.pinnedsectionlistview;

/**
 * Wrapper for all resources in the package
 * 
 * 
 */
public final class R {

	private R() {
	}

	public static final class attr {
		public final static int shadow = 2130969390;
		public final static int shadow_height = 2130969391;

		private attr() {
		}
	}

	public static final class color {
		public final static int default_shadow_end = 2131099717;
		public final static int default_shadow_start = 2131099718;

		private color() {
		}
	}

	public static final class dimen {

		static public final int default_shadow_height = 2131165289;

		private dimen() {
		}
	}

	public static final class drawable {
		public final static int default_shadow = 2131230848;

		private drawable() {
		}
	}

	public static final class styleable {

		public final static int PinnedSectionListView_shadow = 0;
		public final static int PinnedSectionListView_shadow_height = 1;
		public final static int[] PinnedSectionListView = { R.attr.shadow, R.attr.shadow_height };

		private styleable() {
		}
	}
}
