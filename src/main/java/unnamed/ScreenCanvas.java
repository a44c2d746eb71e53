package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ScreenCanvas extends Canvas implements Display2, CommandListener {
	private AppController context = null;
	private Vector commands = null;

	public ScreenCanvas( AppController context ) {
		this.context = context;
		commands = new Vector( );
	}

	public final void paint( Graphics g ) {
		Repainter h = context.getScreen();
		if ( h != null ) {
			h.paintTo( new GraphicsContext( g ) );
		}
	}
	
	/**
	 * Processes pressed device key.
	 * @param keyCode KeyCode of the key pressed.
	 */
	public final void keyPressed( int keyCode ) {
		final Repainter h = context.getScreen();
		if ( h == null ) return;
		
		// Ignore these device-specific key codes.
		if ( keyCode == ( byte ) -30 || keyCode == ( byte ) -31 ||
				keyCode == ( byte ) -32 || keyCode == ( byte ) -33 ||
				keyCode == ( byte ) -43 || keyCode == ( byte ) -44 ) {
			return;
		}
		
		h.pointerPressed( mapSoftKey( keyCode ), keyCode );
	}

	/**
	 * Processes repeated device key event; only mapped keys -1..-4 are repeated.
	 * @param keyCode KeyCode of the key pressed.
	 */
	public final void keyRepeated(int keyCode) {
		final Repainter h = context.getScreen( );
		if ( h == null ) return;
		
		final int mappedKey = mapSoftKey( keyCode );
		// Only the mapped values -1 to -4 repeat; other keys fire once.
		switch ( mappedKey ) {
		case -1:
		case -2:
		case -3:
		case -4:
			h.pointerPressed( mappedKey, keyCode );
		}
	}
	
	/**
	 * Maps device-specific key code to applications-specific key.
	 * Codes whose low byte is -1..-7 map to that value,
	 * other values of <code>keyCode</code> return 0.
	 * @param keyCode Device-specific key code.
	 * @return Application-specific key code. 
	 */
	private static int mapSoftKey( int keyCode ) {
		int result = 0;
		
		// Casting to byte keeps device codes whose low byte is -1 to -7 mapped; for example
		// 0xFFFFFF01 maps to -1.
		switch ( ( byte )keyCode ) {
		case -1:
			result = -1;
			break;
		case -2:
			result = -2;
			break;
		case -3:
			result = -3;
			break;
		case -4:
			result = -4;
			break;
		case -5:
			result = -5;
			break;
		case -6:
			result = -6;
			break;
		case -7:
			result = -7;
			break;
		}
		
		return result;
	}

	
	/**
	 * Processes released device key.
	 * @param keyCode KeyCode of the key pressed.
	 */
	public final void keyReleased( int keyCode ) {
		final Repainter h = context.getScreen();
		if (h == null) return;
		h.queueKeyEvent( keyCode );
	}

	/**
	 * Processes pressed touch screen event.
	 * @param x X coordinate of the touch.
	 * @param y Y coordinate of the touch.
	 */
	public final void pointerPressed( int x, int y ) {
		final Repainter h = context.getScreen( );
		if (h == null) return;
		h.pointerEvent( x, y );
	}
	
	/**
	 * Processes released touch screen event.
	 * @param x X coordinate of the touch.
	 * @param y Y coordinate of the touch.
	 */
	public final void pointerReleased( int x, int y ) {
		Repainter h = context.getScreen( );
		// The release coordinates are ignored; the press and drag handlers below forward theirs to
		// Repainter.
		if (h == null) return;
		h.notifyShown( );	
	}

	/**
	 * Processes dragged touch screen event.
	 * @param x X coordinate of the touch.
	 * @param y Y coordinate of the touch.
	 */	
	public final void pointerDragged( int x, int y ) {
		Repainter h = context.getScreen( );
		if (h == null) return;
		h.pointerReleased( x, y );	
	}

	/**
	 * Processes screen visibility state.
	 */
	public final void showNotify( ) {
		Repainter h = context.getScreen( );
		if ( h == null ) return;
		h.onShow( );
	}

	/**
	 * Processes screen invisibility state.
	 */
	public final void hideNotify( ) {
		final Repainter h = context.getScreen( );
		if ( h == null ) return;
		h.onHide( );
	}

	/**
	 * Removes the tracked commands.
	 */
	public final void start( ) {
		clearCommandList( );
	}

	/**
	 * Sets this canvas as its own command listener.
	 */
	public final void stop( ) {
		setCommandListener( ( this ) );
	}
	
	/**
	 * Clears command list.
	 */
	private void clearCommandList( ) {
		for ( int c = commands.size( ), i = 0; i < c; ++i ) {
			// super.removeCommand is used so that the list is not changed during the loop; it is
			// then cleared in one step.
			super.removeCommand( ( Command )commands.elementAt( i ) );
		}
		commands.removeAllElements( );
	}

	/**
	 * Adds command to the command list.
	 * @param command Command to be added.
	 * @see Canvas
	 */
	public final void addCommand( Command command ) {
		super.addCommand( command );
		// Only Action commands are tracked, so start removes only these from the canvas.
		if ( command instanceof ChangeListener ) {
			commands.addElement( command );
		}
	}
	
	/**
	 * Removes command with specified type from the command list.
	 * @param type Type of the action to be removed.
	 * @see Action
	 */
	public final void removeCommandsOfType( int type ) {
		Command command = null;
		for( int i = 0; i < commands.size( ); ++i ) {
			command = ( Command )commands.elementAt( i );
			if ( command.getCommandType( ) == type ) {
				removeCommand( command );
				if ( command instanceof ChangeListener ) {
					// Removing a tracked command shifts the later elements down; stepping back
					// keeps the next one from being skipped. Untracked commands never appear in
					// this list.
					--i;
				}
			}
		}
	}
	
	/**
	 * Removes command from command list proxies call.
	 * @param command Command to be removed.
	 * @see Canvas
	 */ 
	public final void removeCommand( Command command ) {
		super.removeCommand( command );
		if ( command instanceof ChangeListener ) {
			commands.removeElement( command );
		}
	}

	/**
	 * Processes invoked action.	
	 * @param command Command that initiated action.
	 * @param displayable Screen upon which action was initiated.
	 * @see CommandListener
	 */			
	public final void commandAction( Command command, Displayable displayable ) {
		// Commands are dropped while a message is shown. The cast assumes every command delivered
		// here is an Action.
		if ( AppController.messageShown ) return;
		final ChangeListener action = ( ChangeListener )command;
		context.getPageEngine( ).invoke( action, action.getTarget( ) );			
	}

	/**
	 * Checks whether the key code is a digit, star or pound key.
	 * @param c Key code.
	 * @return true - when the key code is a digit, '*' or '#'
	 */
	public final boolean isKeyPressed( int c ) {
		switch ( c ) {
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
		case '*':
		case '#':
			return true;
		}
		return false;
	}
}
