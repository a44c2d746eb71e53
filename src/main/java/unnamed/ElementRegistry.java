package unnamed;

/**
 * The elements beyond the built-in ones: in markup by their lower-case name ("system.skml:" +
 * name), for script constructors by the name itself. Unknown names give null.
 */
public final class ElementRegistry {
	/**
	 * The order must match the cases of create().
	 */
	private static final String[] NAMES = { "StoreFrontButton", "WrappingList", "NFCarousel", "NFCarouselImage" };

	public static Widget createCustom(String name, AppController context) {
		if (name != null && name.startsWith("system.skml:")) {
			String tag = name.substring("system.skml:".length());
			for (int i = 0; i < NAMES.length; i++) {
				// Only the known names are lowercased, so the tag must already be lower case:
				// "wrappinglist" matches, "WrappingList" does not.
				if (NAMES[i].toLowerCase().equals(tag)) {
					return create(i, context);
				}
			}
		}
		return null;
	}

	public static Widget createLegacyCustom(String name, AppController context) {
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(name)) {
				return create(i, context);
			}
		}
		return null;
	}

	private static Widget create(int index, AppController context) {
		switch (index) {
		case 0:
			return new StoreFrontButton(context);
		case 1:
			return new WrappingList(context);
		case 2:
			return new NonFocusingCarousel(context);
		// Index 3, "NFCarouselImage".
		default:
			return new CarouselImage(context);
		}
	}
}
