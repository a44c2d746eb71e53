/*
 * Bridges the device's PIM contact store to page scripts in two ways. A selectcontact command
 * launches an external content handler and passes the picked value, or undefined, to the script
 * function named by the command's single argument. For listing, init opens the contact list
 * read-only and builds an enumeration, optionally narrowed by a search template in which the
 * inherited familyName names the field and firstName holds the search text. retrieveNext then
 * pulls batches from that shared enumeration into script arrays of property objects, so init must
 * run before it, and onClosed releases the list that init opened.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.ResponseListener;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

/**
 * Provides access to device's PIM contact list.
 * Typically provides support for contact selection action in GUI.
 */
public class ContactPicker extends ContactsManager {
	/**
	 * List of device contacts.
	 */
	private ContactList contactList = null;
	/**
	 * Iterator for current item enumeration.
	 */
	private Enumeration contactItems = null;
	
	/**
	 * Checks and processes contacts-related command.
	 * Supports <code>selectcontact</code> command.
	 * @param cmd Command to be processed.
	 * @param sender Context.
	 * @return <code>true</code> if command is processed,
	 * <code>false</code> otherwise.
	 */
	public final boolean handleOther( Statement cmd, final AppController sender )
	{
		// Any other command type falls through to the false return so another handler can take it.
		if ( "selectcontact".equals( cmd.type ) )
		{
			AppController.checkArgs( cmd.params, 1, 1, cmd );
			
			// Guards the index below in case checkArgs returns without throwing on an empty
			// argument list; with no key, nothing is launched, yet the command still counts as
			// handled.
			if ( cmd.params.length > 0 ) {
				// get the callback key and invoke the content handler selecting a contact
				final String query = cmd.params[ 0 ].toString( );
				ContentInvoker.invokeByFunction( null, "select", "searchoptions:", null, sender, new ResponseListener( ) {
					// The callback key and controller are copied into the listener because the
					// response arrives later, after handleOther has returned.
					private String key = query;
					private AppController context = sender;

					public final void invocationResponseNotify( Registry registry ) {
						// The false argument asks the registry not to wait, so this reads the
						// response that triggered the notification.
						Invocation response = registry.getResponse( false );
						int status = response.getStatus( );
						// 5 - OK, 6 - CANCELLED, 7 - ERROR
						if ( status == 5 ) {
							String[] args = response.getArgs( );
							// A successful response carries an event name in args[0] and the
							// chosen value in args[1]; any other event name still reaches the
							// script, as undefined.
							if ( "accept_event".equals( args[ 0 ] ) ) {
								deliver( new ScriptValue( args[ 1 ] ) );
								return;
							}
							deliver( ScriptValue.getUndefined( ) );
							return;
						}
						// Statuses other than 5, 6 and 7 deliver nothing, so the script callback
						// is not called for them.
						if ( status == 6 || status == 7 ) {
							deliver( ScriptValue.getUndefined( ) );
						}
					}

					private void deliver( ScriptValue result ) {
						// The callback is skipped silently when the page no longer defines a
						// function under the key.
						if ( key != null && context.getPageEngine( ).hasFunction( key ) ) {
							ScriptValue[] callbackArgs = new ScriptValue[ 1 ];
							callbackArgs[ 0 ] = result;
							context.getPageEngine( ).callFunction( key, callbackArgs );
						}
					}
				}, null );
			}
			return true;
		}
		return false;
	}

	/**
	 * Initializes the model.
	 * @throws Exception Initialization failed.
	 */
	public final void init( ) throws Exception
	{
		// Opened read-only; the list stays open until onClosed closes it, which a new init does
		// first.
		onClosed( );
		// The earlier onClosed call means repeated init calls do not leave a previous list open.
		contactList = (ContactList)PIM.getInstance( ).openPIMList( PIM.CONTACT_LIST, PIM.READ_ONLY );
		// A blank contact serves as the search template; it is never committed to the list.
		Contact contact = contactList.createContact( );
		// The array is sized to the device's NAME layout and starts all null, so each name branch
		// fills just one slot, for example NAME_FAMILY for "familyname".
		String[] values = new String[ ( ( PIMList )contactList ).stringArraySize(Contact.NAME) ];
		// Cleared before the branches so an unrecognised field name leaves no enumeration from an
		// earlier init.
		contactItems = null;
		
		// set search options
		if ( firstName != null ) {
			if ( familyName.equals( "additionalname" ) ) {
				// When the device lacks the field, the template keeps no value for it;
				// retrieveNext still applies the prefix filter afterwards.
				if ( ( ( PIMList )contactList ).isSupportedArrayElement( Contact.NAME, Contact.NAME_OTHER ) ) {
					values[Contact.NAME_OTHER] = firstName;
					contact.addStringArray( Contact.NAME, Contact.ATTR_NONE, values );
				}
			} else if (familyName.equals( "familyname" ) ) {
				if ( ( ( PIMList )contactList ).isSupportedArrayElement( Contact.NAME, Contact.NAME_FAMILY ) ) {
					values[Contact.NAME_FAMILY] = firstName;
					contact.addStringArray( Contact.NAME, Contact.ATTR_NONE, values );
				}
			} else if (familyName.equals( "faxphone" ) ) {
				if ( ( ( PIMList )contactList ).isSupportedField( Contact.TEL ) ) {
					contact.addString( Contact.TEL, Contact.ATTR_FAX, firstName );
				}
			} else if (familyName.equals( "homeemail" ) ) {
				if ( ( ( PIMList )contactList ).isSupportedField( Contact.EMAIL ) ) {
					contact.addString( Contact.EMAIL, Contact.ATTR_HOME, firstName );
				}
			} else if (familyName.equals( "homephone" ) ) {
				if ( ( ( PIMList )contactList ).isSupportedField( Contact.TEL ) ) {
					contact.addString( Contact.TEL, Contact.ATTR_HOME, firstName );
				}
			} else if (familyName.equals( "mobilephone" ) ) {
				if ( ( ( PIMList )contactList ).isSupportedField( Contact.TEL ) ) {
					contact.addString( Contact.TEL, Contact.ATTR_MOBILE, firstName );
				}
			} else if (familyName.equals( "name" ) ) {
				if ( ( ( PIMList )contactList ).isSupportedArrayElement( Contact.NAME, Contact.NAME_GIVEN ) ) {
					values[Contact.NAME_GIVEN] = firstName;
					contact.addStringArray( Contact.NAME, Contact.ATTR_NONE, values );
				}
			} else if (familyName.equals( "organization" ) ) {
				if ( ( ( PIMList )contactList ).isSupportedField( Contact.ORG ) ) {
					contact.addString( Contact.ORG, Contact.ATTR_NONE, firstName );
				}
			} else if (familyName.equals( "otheremail" ) ) {
				if ( ( ( PIMList )contactList ).isSupportedField( Contact.EMAIL ) ) {
					contact.addString( Contact.EMAIL, Contact.ATTR_OTHER, firstName );
				}
			} else if (familyName.equals( "otherphone" ) ) {
				if ( ( ( PIMList )contactList ).isSupportedField( Contact.TEL ) ) {
					contact.addString( Contact.TEL, Contact.ATTR_OTHER, firstName );
				}
			} else if (familyName.equals( "suffixname" ) ) {
				if ( ( ( PIMList )contactList ).isSupportedArrayElement( Contact.NAME, Contact.NAME_SUFFIX ) ) {
					values[Contact.NAME_SUFFIX] = firstName;
					contact.addStringArray( Contact.NAME, Contact.ATTR_NONE, values );
				}
			} else if (familyName.equals( "title" ) ) {
				if ( ( ( PIMList )contactList ).isSupportedArrayElement( Contact.NAME, Contact.NAME_PREFIX ) ) {
					values[Contact.NAME_PREFIX] = firstName;
					contact.addStringArray( Contact.NAME, Contact.ATTR_NONE, values );
				}
			} else if (familyName.equals( "workemail" ) ) {
				if ( ( ( PIMList )contactList ).isSupportedField( Contact.EMAIL ) ) {
					contact.addString( Contact.EMAIL, Contact.ATTR_WORK, firstName );
				}
			} else if (familyName.equals( "workphone" ) ) {
				if ( ( ( PIMList )contactList ).isSupportedField( Contact.TEL ) ) {
					contact.addString( Contact.TEL, Contact.ATTR_WORK, firstName );
				}
			} else {
				// An unknown field name leaves contactItems null, so retrieveNext then yields an
				// empty array.
				return;
			}
			// The list's own matching only narrows candidates; the exact prefix test happens in
			// retrieveNext.
			contactItems = ( ( PIMList )contactList ).items( contact );
		} else {
			contactItems = ( ( PIMList )contactList ).items( );
		}
	}

	/**
	 * Retrieves next <code>count</code> contacts from device storage
	 * and assigns them to <code>value</code> as an array.
	 * @param count Count of contacts to be retrieved.
	 * @param context Calling context.
	 * @param value Value to assign the array on. Should be cleared.
	 */
	public final void retrieveNext( int count, AppController context, ScriptValue value )
	{
		// A fresh array is built on each call; earlier batches are not kept.
		ScriptValue array = ScriptValue.newArray( 0 );
		Contact item = null;
		int counter = 0;
		PropertyObject contactObject;
		String attrValue = null;
		String[] values = null;
		
		// Covers init never having run, or having stopped on an unknown field name.
		if ( contactItems == null ) {
			value.assign( array );
			return;
		}
		
		// counter grows only for kept contacts, so with a filter the loop may consume many more
		// than count entries; with count of zero or less the result is empty.
		for ( ; contactItems.hasMoreElements( ) && counter < count ; )	{
			item = ( Contact )( contactItems.nextElement( ) );
			
			// enumerate contact properties, add coinciding contacts only
			contactObject = new PropertyObject( context );
			
			// Property keys here match the field names init accepts, which lets the filter at the
			// end look up the searched field by the same name.
			if ( item.countValues( Contact.NAME ) != 0 ) {
				if ( ( values = item.getStringArray( Contact.NAME, Contact.ATTR_NONE ) ) != null ) {
					if ( values[ Contact.NAME_GIVEN ] != null ) {
						contactObject.setProperty( "name", new ScriptValue( values[ Contact.NAME_GIVEN ] ) );
					}
					if ( values[ Contact.NAME_FAMILY ] != null ) {
						contactObject.setProperty( "familyname", new ScriptValue( values[ Contact.NAME_FAMILY ] ) );
					}
					if ( values[ Contact.NAME_SUFFIX ] != null ) {
						contactObject.setProperty( "suffixname", new ScriptValue( values[ Contact.NAME_SUFFIX ] ) );
					}
					if ( values[ Contact.NAME_OTHER ] != null ) {
						contactObject.setProperty( "additionalname", new ScriptValue( values[ Contact.NAME_OTHER ] ) );
					}
					if ( values[ Contact.NAME_PREFIX ] != null ) {
						contactObject.setProperty( "title", new ScriptValue( values[ Contact.NAME_PREFIX ] ) );
					}
				}
			}
			if ( ( ( PIMList )contactList ).isSupportedField( Contact.ORG ) && item.countValues( Contact.ORG ) != 0 ) {
				// Only the first organisation value is read.
				if ( ( attrValue = item.getString( Contact.ORG, 0 ) ) != null ) {
					contactObject.setProperty( "organization", new ScriptValue( attrValue ) );
				}
			}
			if ( ( ( PIMList )contactList ).isSupportedField( Contact.TEL ) ) {
				for ( int index = 0, valueCount = item.countValues( Contact.TEL ); index < valueCount; ++index ) {
					// Attribute bits are tested in the order work, home, mobile, other-or-none,
					// fax, so a number flagged both work and fax is stored as workphone, and a fax
					// number also flagged other goes to otherphone.
					if ( ( item.getAttributes( Contact.TEL, index ) & Contact.ATTR_WORK ) != 0 ) {
						if ( ( attrValue = item.getString( Contact.TEL, index ) ) != null )	{
							// Several numbers of the same kind each call setProperty on the same
							// key.
							contactObject.setProperty( "workphone", new ScriptValue( attrValue ) );
						}
					} else if ( ( item.getAttributes( Contact.TEL, index ) & Contact.ATTR_HOME ) != 0 ) {
						if ( ( attrValue = item.getString( Contact.TEL, index ) ) != null )	{
							contactObject.setProperty( "homephone", new ScriptValue( attrValue ) );
						}
					} else if ( ( item.getAttributes( Contact.TEL, index ) & Contact.ATTR_MOBILE ) != 0 ) {
						if ( ( attrValue = item.getString( Contact.TEL, index ) ) != null )	{
							contactObject.setProperty( "mobilephone", new ScriptValue( attrValue ) );
						}
					} else if ( ( item.getAttributes( Contact.TEL, index ) & Contact.ATTR_OTHER ) != 0 ||
							( item.getAttributes( Contact.TEL, index ) ) == Contact.ATTR_NONE ) {
						if ( ( attrValue = item.getString( Contact.TEL, index ) ) != null ) {
							contactObject.setProperty( "otherphone", new ScriptValue( attrValue ) );
						}
					} else if ( ( item.getAttributes( Contact.TEL, index ) & Contact.ATTR_FAX ) != 0 ) {
						if ( ( attrValue = item.getString( Contact.TEL, index ) ) != null ) {
							contactObject.setProperty( "faxphone", new ScriptValue( attrValue ) );
						}
					}
				}
			}

			if ( ( ( PIMList )contactList ).isSupportedField( Contact.EMAIL ) ) {
				// Addresses with none of home, work or other set, but some other attribute, are
				// not stored.
				for ( int i = 0, c = item.countValues( Contact.EMAIL ); i < c; ++i ) {
					// classify the address by its attributes
					if ( ( item.getAttributes( Contact.EMAIL, i ) & Contact.ATTR_HOME ) != 0 ) {
						if ( ( attrValue = item.getString( Contact.EMAIL, i ) ) != null )	{
							contactObject.setProperty( "homeemail", new ScriptValue( attrValue ) );
						}
					} else if ( ( item.getAttributes( Contact.EMAIL, i ) & Contact.ATTR_WORK ) != 0 ) {
						if ( ( attrValue = item.getString( Contact.EMAIL, i ) ) != null ) {
							contactObject.setProperty( "workemail", new ScriptValue( attrValue ) );
						}
					} else if ( ( ( item.getAttributes( Contact.EMAIL, i ) & Contact.ATTR_OTHER ) != 0 ) ||
							( ( item.getAttributes( Contact.EMAIL, i ) ) == Contact.ATTR_NONE ) ) {
						if ( ( attrValue = item.getString( Contact.EMAIL, i ) ) != null ) {
							contactObject.setProperty( "otheremail", new ScriptValue( attrValue ) );
						}
					}
				}
			}

			// The output value serves as scratch for getProperty here; the final assign replaces
			// it. Example: familyName "mobilephone" and firstName "+44" keep a contact whose
			// mobile number starts with "+44" and drop one with no mobile number.
			if ( firstName == null || ( contactObject.getProperty( familyName, value ) && value.toString( ).startsWith( firstName ) ) ) {
				// counter doubles as the element index, so kept contacts fill indices 0 to n-1
				// without gaps.
				array.setElement( new ScriptValue( counter++ ), new ScriptValue( contactObject ) );
			}
		}

		// The result is assigned even when the enumeration is exhausted, in which case the array
		// is empty.
		value.assign( array );
	}

	/**
	 * Closes the model.
	 */
	public final void onClosed( )
	{
		// Safe to call when nothing is open, which is why init can call it unconditionally.
		if ( contactList != null ) {
			try {
				( ( PIMList )contactList ).close( );
				// Reached only when close succeeds; after a PIMException the old reference stays
				// set.
				contactList = null;
			} catch (PIMException e) {
				// swallow the exception
			}
		}
	}	
}
