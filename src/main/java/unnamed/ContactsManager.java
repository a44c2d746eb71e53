/*
 * Dispatches script statements to a contacts back end: onStateChanged chooses the action by
 * statement.type, handles "init" and "retrievenext" itself and passes every other type to the
 * subclass's handleOther. The name fields are set before init() runs.
 */
package unnamed;

public abstract class ContactsManager implements StateListener
{
	public String firstName;
	public String familyName;
	
	public ContactsManager()
	{
		firstName = null;
		familyName = null;
	}
	
	public final void onStateChanged(final Statement statement,
			final AppController context)
	{
		if ("init".equals(statement.type))
		{
			AppController.checkArgs(statement.params, 0, 2, statement);
			firstName = null;
			// With no params firstName stays null and familyName falls back to "familyname"; a
			// first param sets firstName, a second sets familyName.
			familyName = "familyname";
			if (statement.params.length > 0)
				firstName = statement.params[0].toString();
			if (statement.params.length > 1)
				familyName = statement.params[1].toString();
			try
			{
				init();
			}
			catch (final Exception e)
			{
				// A failing init() is thrown as an ErrorException carrying the exception's
				// message, while an unknown type below is only reported through
				// context.handleError.
				throw new ErrorException(new ErrorInfo(
						"contactsmanager." + statement.type
								+ " method could not be executed. Error: "
								+ e.getMessage(), "", 3));
			}
		}
		else if ("retrievenext".equals(statement.type))
		{
			AppController
					.checkArgs(statement.params, 1, 1, statement);
			// The single param is the skip count; retrieveNext writes its result into
			// statement.value.
			retrieveNext(statement.params[0].toInt(), context,
					statement.value);
		}
		else if (!handleOther(statement, context))
		{
			statement.value = null;
			context.handleError(new ErrorInfo(
					"Invalid/unknown contactsmanager function: "
							+ statement.type,
					"contactsmanager." + statement.type, 3));
		}
	}
	
	public abstract void init() throws Exception;
	
	public abstract void retrieveNext(int skipCount,
			AppController context, ScriptValue retVal);
	
	public abstract boolean handleOther(Statement statement,
			AppController context);
	
	public abstract void onClosed();
}
