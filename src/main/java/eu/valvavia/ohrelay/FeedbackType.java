/*
 * Lists the feedback categories, each with a numeric id that FeedbackEntry stores in its
 * serialized form and its own toString text. The ids do not follow declaration order. Only
 * CRASH_REPORT overrides isVisible to hide itself from the choosable list.
 */
package eu.valvavia.ohrelay;

import com.badlogic.gdx.utils.Array;

import eu.valvavia.officemanagement101.i18n.T;

public enum FeedbackType implements FeedbackTypeInterface
{
	QUESTIONAIRE {
		public int getId()
		{
			return 0;
		}
		
		public String toString()
		{
		    return T.get("FEEDBACK_TYPE_QUESTIONAIRE_NAME");
		}
	},

	BUG_REPORT {
		public int getId()
		{
			return 2;
		}
		
		public String toString()
		{
		    return T.get("FEEDBACK_TYPE_BUG_REPORT_NAME");
		}
	},

	FEATURE_SUGGESTION {
		public int getId()
		{
			return 3;
		}
		
		public String toString()
		{
		    return T.get("FEEDBACK_TYPE_FEATURE_SUGGESTION_NAME");
		}
	},

	COMMENT {
		public int getId()
		{
			return 1;
		}
		
		public String toString()
		{
		    return T.get("FEEDBACK_TYPE_COMMENT_NAME");
		}
	},

	CRASH_REPORT {
		public int getId()
		{
			return 4;
		}
		
		public String toString()
		{
		    return T.get("FEEDBACK_TYPE_CRASH_REPORT_NAME");
		}
		
		@Override
		public boolean isVisible()
		{
			return false;
		}
	};
	
	/**
	 * Matches on getId, not ordinal, because COMMENT is 1 and BUG_REPORT is 2. An unknown id such
	 * as 7 falls back to QUESTIONAIRE.
	 */
	public static FeedbackType getById(int id)
	{
		for (FeedbackType type : values())
			if (type.getId() == id)
				return type;
		
		return FeedbackType.QUESTIONAIRE;
	}
	
	/**
	 * Matches constant names ignoring case, so "bug_report" finds BUG_REPORT; any other text gives
	 * QUESTIONAIRE.
	 */
	public static FeedbackType getByName(String name)
	{
		for (FeedbackType type : values())
			if (type.name().equalsIgnoreCase(name))
				return type;

		return FeedbackType.QUESTIONAIRE;
	}

	public static FeedbackType[] choosableTypes = null;
	/**
	 * Built on the first call and cached in the public field. It holds every constant whose
	 * isVisible is true, which leaves out CRASH_REPORT.
	 */
	public static FeedbackType[] getChoosableValues()
	{
		if (choosableTypes != null)
			return choosableTypes;
		
		Array<FeedbackType> visibleTypes = new Array<FeedbackType>(FeedbackType.class);
		for (FeedbackType type : values())
			if (type.isVisible())
				visibleTypes.add(type);
		
		choosableTypes = visibleTypes.toArray();
		
		return choosableTypes;
	}

	public boolean isVisible()
	{
		return true;
	}
}
