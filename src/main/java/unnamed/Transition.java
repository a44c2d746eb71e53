package unnamed;

/**
 * Represents an on-going transition.
 * 
 */
public final class Transition {
	/** The item on which the transition is occurring. */
	public Widget target;

	/** The attribute being transited upon. */
	public String property;

	/** The duration of the transition in milliseconds. */
	public int duration;

	/** The initial value. */
	public int from;

	/** The end value. */
	public int to;

	/** True if the ending value is a percentage. */
	public boolean percent;

	/** The listener for the transition. */
	public ChangeListener easingStage;

	/** The time at which the animation was begun. */
	public long startTime = System.currentTimeMillis();

	/** The type of easing (linear, ease-in/out, etc.) */
	public int easing;

	/**
	 * Initializes the transition.
	 * 
	 * @param	item		the item on which the transition is
	 * 						occurring
	 * @param	duration	the duration of the transition
	 * @param	property	the attribute being transited upon
	 * @param	from		the initial value
	 * @param	to			the end value
	 * @param	percent		<code>true</code> if the ending value is a
	 * 						percentage
	 * @param	easing		the easing type
	 * @param	listener	the listener for the transition
	 */
	private Transition(
			Widget item,
			int duration,
			String property,
			int from,
			int to,
			boolean percent,
			int easing,
			ChangeListener listener) {
		easingStage = listener;

		this.percent = percent;
		this.duration = duration;
		target = item;
		this.from = from;
		this.property = property;
		this.to = to;
		this.easing = easing;
	}

	/**
	 * Creates and initializes a new transition instance.
	 * 
	 * @param	item		the item on which the transition is
	 * 						occurring
	 * @param	duration	the duration of the transition
	 * @param	property	the attribute being transited upon
	 * @param	to			the ending value
	 * @param	type		the easing type
	 * @param	listener	the listener for the transition
	 * 
	 * @return	a new Transition instance
	 */
	public static Transition create(Widget item, int duration, String property, ScriptValue to, String type, ChangeListener listener) {
		// A duration below 1 would divide by zero in advance(), so no transition is created.
		if (duration < 1) {
			return null;
		}

		int end = 0;

		boolean isPercent = false;

		String percent = null;

		// Parse the end value.
		if (to.getType() == 2) {
			if ((percent = to.toString()).endsWith("%")) {
				isPercent = true;

				end = Integer.parseInt(percent.substring(0, percent.length() - 1));
			} else {
				return null;
			}
		} else {
			end = to.toInt();
		}

		// Read the current value of the property.
		if (item.getProperty(property, to) && (to.getType() != 0)) {
			// Finds the initial value for the transition.
			int start = to.toInt();

			// Any unrecognised easing name falls back to linear.
			int easingType = Transition.EASING_TYPE_LINEAR;

			if ("easein".equals(type)) {
				easingType = Transition.EASING_TYPE_EASE_IN;
			} else if ("easeout".equals(type)) {
				easingType = Transition.EASING_TYPE_EASE_OUT;
			} else if ("bounce".equals(type)) {
				easingType = Transition.EASING_TYPE_BOUNCE;
			}

			return new Transition(item, duration, property,
					start, end, isPercent, easingType, listener);
		}

		return null;
	}

	/**
	 * Updates the transition.
	 * 
	 * @return	<code>true</code> if the transition is done.
	 */
	public final synchronized boolean advance() {
		int pausedTime = 0;

		int newValue = 0;

		// Calculate how much time has passed.
		pausedTime = (int)(System.currentTimeMillis() - startTime);

		// Elapsed time is clamped, so the final frame lands exactly on "to".
		if (pausedTime > duration) {
			pausedTime = duration;
		}

		// Resolve the easing type.
		switch (easing) {
			case Transition.EASING_TYPE_LINEAR:
				// For from 0, to 100 and duration 200, at 50 ms the value is 0 + 50*100/200 = 25.
				newValue = from + (pausedTime * ((to - from)) / duration);
			break;

			case Transition.EASING_TYPE_EASE_IN:
				// The change slows as it approaches the end. With 0 to 100 over 200 ms, at 100 ms
				// it is 100 - 10000*100/40000 = 75.
				newValue = (int) (to - (long) (pausedTime - duration) * (pausedTime - duration)
						* (to - from) / ((long) duration * duration));
			break;

			case Transition.EASING_TYPE_EASE_OUT:
				// The change starts slowly and speeds up. With the same numbers, at 100 ms it is
				// 10000*100/40000 = 25.
				newValue = (int) (from + (long) pausedTime * pausedTime * (to - from)
						/ ((long) duration * duration));
			break;

			case Transition.EASING_TYPE_BOUNCE:
				// The first 15/16 of the time overshoots to 17/16 of the distance, and the last
				// 1/16 settles back. With 0 to 100 over 160 ms, the split is at 150 ms with a peak
				// of 106.
				int durationSoft = duration * 15 >> 4;
				int to2 = from + ((to - from) * 17 >> 4);

				// Overshoot phase.
				if (pausedTime <= durationSoft) {
					newValue = (int) (from + (long) pausedTime * pausedTime * (to2 - from)
							/ ((long) durationSoft * durationSoft));
				} else {
					int durationHard = duration - durationSoft;

					newValue = to2 + (pausedTime - durationSoft)
							* (to - to2) / durationHard;
				}
			break;

			default:
				return true;
		}

		// Setting a percentage value.
		if (percent) {
			target.setProperty(property,
					new ScriptValue(newValue + "%"));
		} else { // Setting a number value.
			target.setProperty(property, new ScriptValue(newValue));
		}

		// We are done with the transition.
		if (++pausedTime > duration) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The integer code for the indicator that an transition
	 * should be linear.
	 */
	private static final int EASING_TYPE_LINEAR = 0;

	/** The integer code for the "easein" easing type. */
	private static final int EASING_TYPE_EASE_IN = 1;

	/** The integer code for the "easeout" easing type. */
	private static final int EASING_TYPE_EASE_OUT = 2;

	/** The integer code for the "bounce" easing type. */
	private static final int EASING_TYPE_BOUNCE = 3;
}
