/*
 * Installs named global functions into a LuaJ environment so game scripts can read and change the
 * running game. Each global is a small LuaJ function object. When a script calls it, it either
 * wraps an existing Java object as Lua userdata or builds a new one (dates, positions, UI widgets,
 * arrays), or it passes strings on to logging, translation, messages, email or sound. Most globals
 * reach game state through the static mapScreen, which they read at call time. So setMapScreen
 * must run before scripts call any of the map, campaign, level or company globals.
 */
package eu.valvavia.officemanagement101.scripting;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;

import eu.valvavia.officemanagement101.ai.MessageType;
import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.character.JobsLoader;
import eu.valvavia.officemanagement101.character.PerksLoader;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.cursor.CursorClickListener;
import eu.valvavia.officemanagement101.datetime.GameDate;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.issue.IssueManager;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.map.Position;
import eu.valvavia.officemanagement101.menu.Hover;
import eu.valvavia.officemanagement101.menu.PopupDialog;
import eu.valvavia.officemanagement101.product.Project;
import eu.valvavia.officemanagement101.room.FurnitureItem;
import eu.valvavia.officemanagement101.room.FurnitureLoader;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.IconButton;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;

/**
 * As a LuaJ TwoArgFunction, the library entry point is call(modname, env), which Globals.load
 * invokes with the target environment table.
 */
public final class LuaGlobals extends TwoArgFunction {
	/**
	 * The single shared loader returned by getInstance, created eagerly when the class loads.
	 */
	private static LuaGlobals instance = new LuaGlobals();
	/**
	 * Static and shared by every nested global. It is read on each script call, not captured at
	 * install time, so replacing it takes effect on the next call without reinstalling.
	 */
	private static MapScreen mapScreen;

	@Override
	public LuaValue call(LuaValue modname, LuaValue env) {
		// These date globals read a static field or construct new objects, so they do not depend
		// on mapScreen.
		env.set("MainDateTime", new GlobalsMainDateTime());
		env.set("GameDateTime", new GlobalsGameDateTime());
		env.set("GameDate", new GlobalsGameDate());

		// These four globals dereference mapScreen at call time and resolve the current level anew
		// on each call.
		env.set("MapScreen", new GlobalsMapScreen());
		env.set("Campaign", new GlobalsCampaign());
		env.set("Level", new GlobalsLevel());
		env.set("Map", new GlobalsMap());

		env.set("Characters", new GlobalsCharacters());

		//single character ... name or id
		env.set("Character", new GlobalsCharacter());
		// A second, separate instance of the same lookup, so Char and Character behave
		// identically.
		env.set("Char", new GlobalsCharacter());

		env.set("CVCharacters", new GlobalsCVCharacters());

		//single character ... name or id
		env.set("CV", new GlobalsCV());

		env.set("PlayerCompany", new GlobalsPlayerCompany());

		//single company
		env.set("Company", new GlobalsCompany());

		//single project
		env.set("Project", new GlobalsProject());

		env.set("PerksLoader", new GlobalsPerksLoader());

		env.set("JobsLoader", new GlobalsJobsLoader());

		env.set("IssueManager", new GlobalsIssueManager());

		env.set("Furniture", new GlobalsFurniture());

		env.set("FurnitureLoader", new GlobalsFurnitureLoader());

		env.set("Settings", new GlobalsSettings());

		env.set("Message", new GlobalsMessage());

		// Scripts get the enum ordinal, not the enum constant.
		env.set("DispatcherMessageType", new GlobalsMessageType());

		env.set("IsInstance", new GlobalsIsInstance());

		env.set("Email", new GlobalsEmail());

		env.set("SoundPlayer", new GlobalsSoundPlayer());

		env.set("Dialog", new GlobalsDialog());

		env.set("Table", new GlobalsTable());
		env.set("IconButton", new GlobalsIconButton());
		env.set("IconToggleButton", new GlobalsIconToggleButton());
		env.set("Tooltip", new GlobalsTooltip());
		env.set("ClickUrlListener", new GlobalsClickUrlListener());
		env.set("OpenUrl", new GlobalsOpenUrl());
		env.set("Delta", new GlobalsDelta());

		env.set("NewArray", new GlobalsNewArray());
		env.set("NewPosition", new GlobalsNewPosition());

		// Debug, Error and Print turn their argument into text the same way and differ only in the
		// Log target.
		env.set("Debug", new GlobalsLogDebug());
		env.set("Error", new GlobalsLogError());
		env.set("Print", new GlobalsPrint());

		env.set("T", new GlobalsTranslate());
		env.set("FormatNumber", new GlobalsFormatNumber());

		// The same env table that was filled is returned as the library result.
		return env;
	}

	/**
	 * Every call returns the same object, and its setMapScreen writes the static field, so the
	 * screen it sets is global.
	 */
	public static LuaGlobals getInstance() {
		return LuaGlobals.instance;
	}

	/**
	 * An instance method that writes static state: the last call wins for all installed globals.
	 */
	public void setMapScreen(final MapScreen newMapScreen) {
		LuaGlobals.mapScreen = newMapScreen;
	}

	static class GlobalsMapScreen extends ZeroArgFunction {
		@Override
		public LuaValue call() {
			// Before setMapScreen runs this yields nil, because CoerceJavaToLua turns a Java null
			// into nil.
			return CoerceJavaToLua.coerce(LuaGlobals.mapScreen);
		}
	}

	static class GlobalsCampaign extends ZeroArgFunction {
		@Override
		public LuaValue call() {
			// Unlike MapScreen, this dereferences mapScreen, so calling it before setMapScreen
			// raises an exception in the script call.
			return CoerceJavaToLua.coerce(LuaGlobals.mapScreen.campaign);
		}
	}

	static class GlobalsLevel extends ZeroArgFunction {
		@Override
		public LuaValue call() {
			// The level is fetched on every call, so after a level change scripts see the new
			// level without reinstalling.
			return CoerceJavaToLua.coerce(LuaGlobals.mapScreen.campaign.getCurrentLevel());
		}
	}

	static class GlobalsMap extends ZeroArgFunction {
		@Override
		public LuaValue call() {
			return CoerceJavaToLua.coerce(LuaGlobals.mapScreen.gameMap);
		}
	}

	static class GlobalsCharacters extends ZeroArgFunction {
		@Override
		public LuaValue call() {
			return CoerceJavaToLua.coerce(LuaGlobals.mapScreen.gameMap.getCharacters());
		}
	}

	/**
	 * Looks up a character on the current map by numeric id or by name, or returns the first
	 * character when called without arguments.
	 */
	static class GlobalsCharacter extends VarArgFunction {
		@Override
		public Varargs invoke(Varargs args) {
			// With no arguments and an empty character list, control skips past this block to the
			// nil return at the end.
			if (args.narg() == 0) {
				if (LuaGlobals.mapScreen.gameMap.getCharacters().getCount() > 0) {
					return CoerceJavaToLua.coerce(LuaGlobals.mapScreen.gameMap.getCharacters().getAll().first());
				}
			} else if (args.narg() >= 1) {
				// The number test runs before the string test because in LuaJ a number also passes
				// isstring. For example, Char(7) takes the id path instead of a name lookup for
				// "7".
				if (args.isnumber(1)) {
					return CoerceJavaToLua.coerce(LuaGlobals.mapScreen.gameMap.getCharacters().getById(args.checklong(1)));
				}
				if (args.isstring(1)) {
					return CoerceJavaToLua.coerce(LuaGlobals.mapScreen.gameMap.getCharacters().getByName(args.checkjstring(1)));
				}
				// Any other first argument, such as a table, boolean or userdata, yields nil.
				return CoerceJavaToLua.coerce(null);
			}
			// Only reached by a zero-argument call when the map holds no characters, since every
			// other argument count enters the branch above.
			return CoerceJavaToLua.coerce(null);
		}
	}

	static class GlobalsCVCharacters extends ZeroArgFunction {
		@Override
		public LuaValue call() {
			// Candidate characters come from the current level, not from the map, so they are
			// separate from the characters returned by Characters().
			return CoerceJavaToLua.coerce(LuaGlobals.mapScreen.campaign.getCurrentLevel().getCvCharacters());
		}
	}

	/**
	 * Same lookup rules as GlobalsCharacter, applied to the current level's CV characters.
	 * Emptiness is tested with size() here rather than getCount().
	 */
	static class GlobalsCV extends VarArgFunction {
		@Override
		public Varargs invoke(Varargs args) {
			if (args.narg() == 0) {
				if (LuaGlobals.mapScreen.campaign.getCurrentLevel().getCvCharacters().size() > 0) {
					return CoerceJavaToLua.coerce(LuaGlobals.mapScreen.campaign.getCurrentLevel().getCvCharacters().getAll().first());
				}
			} else if (args.narg() >= 1) {
				if (args.isnumber(1)) {
					return CoerceJavaToLua.coerce(LuaGlobals.mapScreen.campaign.getCurrentLevel().getCvCharacters().getById(args.checklong(1)));
				}
				if (args.isstring(1)) {
					return CoerceJavaToLua.coerce(LuaGlobals.mapScreen.campaign.getCurrentLevel().getCvCharacters().getByName(args.checkjstring(1)));
				}
				return CoerceJavaToLua.coerce(null);
			}
			return CoerceJavaToLua.coerce(null);
		}
	}

	static class GlobalsPlayerCompany extends ZeroArgFunction {
		@Override
		public LuaValue call() {
			return CoerceJavaToLua.coerce(LuaGlobals.mapScreen.campaign.getCurrentLevel().getPlayerCompany());
		}
	}

	/**
	 * The argument goes through toString, so Company() with no argument looks up the key "nil",
	 * and Company(5) looks up "5".
	 */
	static class GlobalsCompany extends OneArgFunction {
		@Override
		public LuaValue call(LuaValue text) {
			Company company = LuaGlobals.mapScreen.campaign.getCurrentLevel().getCompany(text.toString());
			return CoerceJavaToLua.coerce(company);
		}
	}

	/**
	 * With no arguments, returns the player company's project from the no-argument getProject.
	 * With a string, looks the project up by that name.
	 */
	static class GlobalsProject extends VarArgFunction {
		@Override
		public Varargs invoke(Varargs args) {
			if (args.narg() == 0) {
				Project project = LuaGlobals.mapScreen.campaign.getCurrentLevel().getPlayerCompany().getProject();
				return CoerceJavaToLua.coerce(project);
			} else if (args.narg() >= 1) {
				// Numbers pass isstring in LuaJ, so Project(3) looks up the name "3". Tables and
				// userdata yield nil.
				if (args.isstring(1)) {
					return CoerceJavaToLua.coerce(LuaGlobals.mapScreen.campaign.getCurrentLevel().getPlayerCompany().getProject(args.checkjstring(1)));
				}
				return CoerceJavaToLua.coerce(null);
			}
			return CoerceJavaToLua.coerce(null);
		}
	}

	static class GlobalsPerksLoader extends ZeroArgFunction {
		@Override
		public LuaValue call() {
			// Each loader global returns its singleton as looked up at call time.
			return CoerceJavaToLua.coerce(PerksLoader.getInstance());
		}
	}

	static class GlobalsJobsLoader extends ZeroArgFunction {
		@Override
		public LuaValue call() {
			return CoerceJavaToLua.coerce(JobsLoader.getInstance());
		}
	}

	static class GlobalsIssueManager extends ZeroArgFunction {
		@Override
		public LuaValue call() {
			return CoerceJavaToLua.coerce(IssueManager.getInstance());
		}
	}

	static class GlobalsFurniture extends ZeroArgFunction {
		@Override
		public LuaValue call() {
			return CoerceJavaToLua.coerce(LuaGlobals.mapScreen.gameMap.getFurniture());
		}
	}

	static class GlobalsFurnitureLoader extends ZeroArgFunction {
		@Override
		public LuaValue call() {
			return CoerceJavaToLua.coerce(FurnitureLoader.getInstance());
		}
	}

	static class GlobalsSettings extends ZeroArgFunction {
		@Override
		public LuaValue call() {
			return CoerceJavaToLua.coerce(Settings.getInstance());
		}
	}

	static class GlobalsMainDateTime extends ZeroArgFunction {
		@Override
		public LuaValue call() {
			// Reads the static dateTime field on each call, so scripts see its current value.
			return CoerceJavaToLua.coerce(MainDateTime.dateTime);
		}
	}

	/**
	 * Adds a message to the player company. One argument uses the type "message", takes the
	 * company name as the second value and passes the text as both third and fourth values. Four
	 * arguments pass straight through as strings.
	 */
	static class GlobalsMessage extends VarArgFunction {
		@Override
		public Varargs invoke(Varargs args) {
			if (args.narg() == 1) {
				LuaGlobals.mapScreen.getPlayerCompany().messages.addMessage("message", LuaGlobals.mapScreen.getPlayerCompany().name, args.checkjstring(1), args.checkjstring(1));
			} else if (args.narg() == 4) {
				LuaGlobals.mapScreen.getPlayerCompany().messages.addMessage(args.checkjstring(1), args.checkjstring(2), args.checkjstring(3), args.checkjstring(4));
			}
			// Any other argument count adds nothing, and every call returns nil.
			return CoerceJavaToLua.coerce(null);
		}
	}

	/**
	 * The returned number is MessageType's ordinal, so it changes if the enum's constants are
	 * reordered. Non-string arguments give nil.
	 */
	static class GlobalsMessageType extends OneArgFunction {
		@Override
		public LuaValue call(LuaValue text) {
			if (text.isstring()) {
				return CoerceJavaToLua.coerce(MessageType.get(text.checkjstring()).ordinal());
			}
			return NIL;
		}
	}

	/**
	 * Zero arguments call the default constructor. One argument must be GameDateTime userdata,
	 * otherwise checkuserdata raises a Lua error, and a new GameDateTime is built from it. Five
	 * integers go to the five-int constructor.
	 */
	static class GlobalsGameDateTime extends VarArgFunction {
		@Override
		public Varargs invoke(Varargs args) {
			if (args.narg() == 0) {
				return CoerceJavaToLua.coerce(new GameDateTime());
			} else if (args.narg() == 1) {
				return CoerceJavaToLua.coerce(new GameDateTime((GameDateTime) args.checkuserdata(1, GameDateTime.class)));
			} else if (args.narg() == 5) {
				// Any argument count other than 0, 1 or 5 falls through to the nil return.
				return CoerceJavaToLua.coerce(new GameDateTime(args.checkint(1), args.checkint(2), args.checkint(3), args.checkint(4), args.checkint(5)));
			}
			return NIL;
		}
	}

	/**
	 * Same pattern as GameDateTime: no arguments, one GameDate userdata, or three integers.
	 */
	static class GlobalsGameDate extends VarArgFunction {
		@Override
		public Varargs invoke(Varargs args) {
			if (args.narg() == 0) {
				return CoerceJavaToLua.coerce(new GameDate());
			} else if (args.narg() == 1) {
				return CoerceJavaToLua.coerce(new GameDate((GameDate) args.checkuserdata(1, GameDate.class)));
			} else if (args.narg() == 3) {
				// Any argument count other than 0, 1 or 3 falls through to the nil return.
				return CoerceJavaToLua.coerce(new GameDate(args.checkint(1), args.checkint(2), args.checkint(3)));
			}
			return NIL;
		}
	}

	/**
	 * Compares by suffix of the fully qualified class name, not by type hierarchy. A GameCharacter
	 * object matches both "GameCharacter" and "Character" but not a superclass name. The first
	 * argument must be Java userdata for getClass to apply.
	 */
	static class GlobalsIsInstance extends TwoArgFunction {
		@Override
		public LuaValue call(LuaValue object, LuaValue classNameValue) {
			final String className = classNameValue.toString();
			if (object.touserdata().getClass().getName().endsWith(className)) {
				return CoerceJavaToLua.coerce(true);
			} else {
				return CoerceJavaToLua.coerce(false);
			}
		}
	}

	/**
	 * Sends email from the player company. The first argument is a string, and each later argument
	 * becomes a Long if it is a number, the wrapped Java object if it is userdata, or null for
	 * anything else such as strings, tables or nil.
	 */
	static class GlobalsEmail extends VarArgFunction {
		@Override
		public Varargs invoke(Varargs args) {
			// Argument counts two to seven select the email overload with one to six extra values.
			// Any other count sends nothing.
			if (args.narg() == 2) {
				// The same per-argument conversion is repeated in every branch below. A number
				// like 3.9 goes through checklong, so it reaches email as a Long.
				Object arg2 = null;
				if (args.isnumber(2)) {
					arg2 = args.checklong(2);
				} else if (args.isuserdata(2)) {
					arg2 = args.checkuserdata(2);
				}

				LuaGlobals.mapScreen.getPlayerCompany().email(
						args.checkjstring(1),
						arg2
				);
			} else if (args.narg() == 3) {
				Object arg2 = null;
				if (args.isnumber(2)) {
					arg2 = args.checklong(2);
				} else if (args.isuserdata(2)) {
					arg2 = args.checkuserdata(2);
				}
				Object arg3 = null;
				if (args.isnumber(3)) {
					arg3 = args.checklong(3);
				} else if (args.isuserdata(3)) {
					arg3 = args.checkuserdata(3);
				}

				// Three arguments: two converted extras after the first string.
				LuaGlobals.mapScreen.getPlayerCompany().email(
						args.checkjstring(1),
						arg2,
						arg3
				);
			} else if (args.narg() == 4) {
				Object arg2 = null;
				if (args.isnumber(2)) {
					arg2 = args.checklong(2);
				} else if (args.isuserdata(2)) {
					arg2 = args.checkuserdata(2);
				}
				Object arg3 = null;
				if (args.isnumber(3)) {
					arg3 = args.checklong(3);
				} else if (args.isuserdata(3)) {
					arg3 = args.checkuserdata(3);
				}
				Object arg4 = null;
				if (args.isnumber(4)) {
					arg4 = args.checklong(4);
				} else if (args.isuserdata(4)) {
					arg4 = args.checkuserdata(4);
				}
				// Four arguments: three converted extras.
				LuaGlobals.mapScreen.getPlayerCompany().email(
						args.checkjstring(1),
						arg2,
						arg3,
						arg4
				);
			} else if (args.narg() == 5) {
				Object arg2 = null;
				if (args.isnumber(2)) {
					arg2 = args.checklong(2);
				} else if (args.isuserdata(2)) {
					arg2 = args.checkuserdata(2);
				}
				Object arg3 = null;
				if (args.isnumber(3)) {
					arg3 = args.checklong(3);
				} else if (args.isuserdata(3)) {
					arg3 = args.checkuserdata(3);
				}
				Object arg4 = null;
				if (args.isnumber(4)) {
					arg4 = args.checklong(4);
				} else if (args.isuserdata(4)) {
					arg4 = args.checkuserdata(4);
				}
				Object arg5 = null;
				if (args.isnumber(5)) {
					arg5 = args.checklong(5);
				} else if (args.isuserdata(5)) {
					arg5 = args.checkuserdata(5);
				}
				// Five arguments: four converted extras.
				LuaGlobals.mapScreen.getPlayerCompany().email(
						args.checkjstring(1),
						arg2,
						arg3,
						arg4,
						arg5
				);
			} else if (args.narg() == 6) {
				Object arg2 = null;
				if (args.isnumber(2)) {
					arg2 = args.checklong(2);
				} else if (args.isuserdata(2)) {
					arg2 = args.checkuserdata(2);
				}
				Object arg3 = null;
				if (args.isnumber(3)) {
					arg3 = args.checklong(3);
				} else if (args.isuserdata(3)) {
					arg3 = args.checkuserdata(3);
				}
				Object arg4 = null;
				if (args.isnumber(4)) {
					arg4 = args.checklong(4);
				} else if (args.isuserdata(4)) {
					arg4 = args.checkuserdata(4);
				}
				Object arg5 = null;
				if (args.isnumber(5)) {
					arg5 = args.checklong(5);
				} else if (args.isuserdata(5)) {
					arg5 = args.checkuserdata(5);
				}
				Object arg6 = null;
				if (args.isnumber(6)) {
					arg6 = args.checklong(6);
				} else if (args.isuserdata(6)) {
					arg6 = args.checkuserdata(6);
				}
				// Six arguments: five converted extras.
				LuaGlobals.mapScreen.getPlayerCompany().email(
						args.checkjstring(1),
						arg2,
						arg3,
						arg4,
						arg5,
						arg6
				);
			} else if (args.narg() == 7) {
				Object arg2 = null;
				if (args.isnumber(2)) {
					arg2 = args.checklong(2);
				} else if (args.isuserdata(2)) {
					arg2 = args.checkuserdata(2);
				}
				Object arg3 = null;
				if (args.isnumber(3)) {
					arg3 = args.checklong(3);
				} else if (args.isuserdata(3)) {
					arg3 = args.checkuserdata(3);
				}
				Object arg4 = null;
				if (args.isnumber(4)) {
					arg4 = args.checklong(4);
				} else if (args.isuserdata(4)) {
					arg4 = args.checkuserdata(4);
				}
				Object arg5 = null;
				if (args.isnumber(5)) {
					arg5 = args.checklong(5);
				} else if (args.isuserdata(5)) {
					arg5 = args.checkuserdata(5);
				}
				Object arg6 = null;
				if (args.isnumber(6)) {
					arg6 = args.checklong(6);
				} else if (args.isuserdata(6)) {
					arg6 = args.checkuserdata(6);
				}
				Object arg7 = null;
				if (args.isnumber(7)) {
					arg7 = args.checklong(7);
				} else if (args.isuserdata(7)) {
					arg7 = args.checkuserdata(7);
				}
				// Seven arguments, the largest count handled: six converted extras.
				LuaGlobals.mapScreen.getPlayerCompany().email(
						args.checkjstring(1),
						arg2,
						arg3,
						arg4,
						arg5,
						arg6,
						arg7
				);
			}
			// Whichever branch ran, scripts receive nil.
			return CoerceJavaToLua.coerce(null);
		}
	}

	/**
	 * A string argument plays the sound with that id. Nil only writes "null" to the debug log, and
	 * other types such as tables or booleans are ignored.
	 */
	static class GlobalsSoundPlayer extends OneArgFunction {
		@Override
		public LuaValue call(LuaValue sound) {
			if (sound.isnil()) {
				Log.debug("null");
			} else if (sound.isstring()) {
				SoundPlayer.play(sound.checkjstring());
			}
			return null;
		}
	}

	/**
	 * Builds a popup dialog attached to mapScreen.uiPopupTable and returns it so the script can
	 * configure it further. The optional second and third arguments are a width and a button
	 * offset, narrowed from Lua doubles to floats.
	 */
	static class GlobalsDialog extends VarArgFunction {
		@Override
		public Varargs invoke(Varargs args) {
			if (args.narg() == 1) {
				final String text = args.checkjstring(1);
				return CoerceJavaToLua.coerce(new PopupDialog(LuaGlobals.mapScreen.uiPopupTable, text));
			} else if (args.narg() == 2) {
				final String text = args.checkjstring(1);
				final float dialogWidth = (float) args.checkdouble(2);
				return CoerceJavaToLua.coerce(new PopupDialog(LuaGlobals.mapScreen.uiPopupTable, text, dialogWidth));
			} else if (args.narg() == 3) {
				final String text = args.checkjstring(1);
				final float dialogWidth = (float) args.checkdouble(2);
				final float buttonTop = (float) args.checkdouble(3);
				return CoerceJavaToLua.coerce(new PopupDialog(LuaGlobals.mapScreen.uiPopupTable, text, dialogWidth, buttonTop));
			}
			// Zero arguments or more than three give nil and create no dialog.
			return CoerceJavaToLua.coerce(null);
		}
	}

	static class GlobalsTable extends ZeroArgFunction {
		@Override
		public LuaValue call() {
			// A new empty Table styled with the shared UiSkin is created on every call.
			return CoerceJavaToLua.coerce(new Table(UiSkin.skin));
		}
	}

	static class GlobalsIconButton extends OneArgFunction {
		@Override
		public LuaValue call(LuaValue iconIdValue) {
			final String iconId = iconIdValue.toString();
			// Uses the skin style "icon". The id goes through toString, so a nil argument becomes
			// the id "nil".
			return CoerceJavaToLua.coerce(new IconButton(iconId, UiSkin.skin, "icon"));
		}
	}

	static class GlobalsIconToggleButton extends OneArgFunction {
		@Override
		public LuaValue call(LuaValue iconIdValue) {
			final String iconId = iconIdValue.toString();
			// The same button class as IconButton, but with the "icon_toggle" skin style.
			return CoerceJavaToLua.coerce(new IconButton(iconId, UiSkin.skin, "icon_toggle"));
		}
	}

	/**
	 * Returns true after attaching the tooltip, or false when the first argument is not Actor
	 * userdata. Non-userdata values give null from touserdata, which fails the instanceof test.
	 */
	static class GlobalsTooltip extends TwoArgFunction {
		@Override
		public LuaValue call(LuaValue actorValue, LuaValue textValue) {
			if (actorValue.touserdata() instanceof Actor) {
				final String text = textValue.toString();
				Hover.tooltip((Actor) actorValue.touserdata(), text);
				return CoerceJavaToLua.coerce(true);
			} else {
				return CoerceJavaToLua.coerce(false);
			}
		}
	}

	/**
	 * The URL is fixed when the listener is created. Each click plays "button_click" and then
	 * opens the URL. The listener is returned, or nil when the first argument is not an Actor.
	 */
	static class GlobalsClickUrlListener extends TwoArgFunction {
		@Override
		public LuaValue call(LuaValue actorValue, LuaValue urlValue) {
			if (actorValue.touserdata() instanceof Actor) {
				final String url = urlValue.toString();
				CursorClickListener listener = new CursorClickListener() {
					@Override
					public void clicked (InputEvent event, float x, float y) {
						SoundPlayer.play("button_click");
						Gdx.net.openURI(url);
					}
				};
				((Actor) actorValue.touserdata()).addListener(listener);
				return CoerceJavaToLua.coerce(listener);
			} else {
				return CoerceJavaToLua.coerce(null);
			}
		}
	}

	static class GlobalsOpenUrl extends OneArgFunction {
		@Override
		public LuaValue call(LuaValue urlValue) {
			final String url = urlValue.toString();
			// openURI returns a boolean, which reaches the script as a Lua boolean.
			return CoerceJavaToLua.coerce(Gdx.net.openURI(url));
		}
	}

	static class GlobalsDelta extends ZeroArgFunction {
		@Override
		public LuaValue call() {
			// Seconds elapsed since the last rendered frame, as a float coerced to a Lua number.
			return CoerceJavaToLua.coerce(Gdx.graphics.getDeltaTime());
		}
	}

	/**
	 * Creates an empty libGDX Array typed with the component class, so its backing storage matches
	 * that type. Only the five exact, case-sensitive names below are accepted. Anything else, for
	 * example "furnitureitem", yields nil.
	 */
	static class GlobalsNewArray extends OneArgFunction {
		@Override
		public LuaValue call(LuaValue classNameValue) {
			final String className = classNameValue.toString();

			if (className.equals("FurnitureItem")) {
				return CoerceJavaToLua.coerce(new Array<FurnitureItem>(FurnitureItem.class));
			} else if (className.equals("GameCharacter")) {
				return CoerceJavaToLua.coerce(new Array<GameCharacter>(GameCharacter.class));
			} else if (className.equals("Position")) {
				return CoerceJavaToLua.coerce(new Array<Position>(Position.class));
			} else if (className.equals("Integer")) {
				return CoerceJavaToLua.coerce(new Array<Integer>(Integer.class));
			} else if (className.equals("Float")) {
				return CoerceJavaToLua.coerce(new Array<Float>(Float.class));
			} else {
				return CoerceJavaToLua.coerce(null);
			}
		}
	}

	static class GlobalsNewPosition extends VarArgFunction {
		@Override
		public Varargs invoke(Varargs args) {
			if (args.narg() == 3) {
				double x = args.checkdouble(1);
				double y = args.checkdouble(2);
				double z = args.checkdouble(3);
				// Only z is floored to an int through MathUtils.floor, so 2.7 becomes 2 and -0.5
				// becomes -1, while x and y keep their fractions as floats.
				return CoerceJavaToLua.coerce(new Position((float) x, (float) y, MathUtils.floor((float) z)));
			} else if (args.narg() == 4) {
				double x = args.checkdouble(1);
				double y = args.checkdouble(2);
				double z = args.checkdouble(3);
				int direction = args.checkint(4);
				// The four-argument form adds an integer direction. Any count other than three or
				// four returns nil.
				return CoerceJavaToLua.coerce(new Position((float) x, (float) y, MathUtils.floor((float) z), direction));
			}
			return CoerceJavaToLua.coerce(null);
		}
	}

	/**
	 * Numbers pass isstring in LuaJ, so Debug(5) logs "5". Tables and booleans reach
	 * checkuserdata, which raises a Lua error for non-userdata.
	 */
	static class GlobalsLogDebug extends OneArgFunction {
		@Override
		public LuaValue call(LuaValue arg) {
			if (arg.isnil()) {
				Log.debug("null");
			} else if (arg.isstring()) {
				Log.debug(arg.checkjstring());
			} else {
				Log.debug(String.valueOf(arg.checkuserdata()));
			}
			// Returns NONE, so the Lua call yields no values at all rather than nil.
			return NONE;
		}
	}

	/**
	 * Same conversion as Debug, written through Log.error.
	 */
	static class GlobalsLogError extends OneArgFunction {
		@Override
		public LuaValue call(LuaValue arg) {
			if (arg.isnil()) {
				Log.error("null");
			} else if (arg.isstring()) {
				Log.error(arg.checkjstring());
			} else {
				Log.error(String.valueOf(arg.checkuserdata()));
			}
			return NONE;
		}
	}

	/**
	 * Same conversion as Debug, written through Log.console.
	 */
	static class GlobalsPrint extends OneArgFunction {
		@Override
		public LuaValue call(LuaValue arg) {
			if (arg.isnil()) {
				Log.console("null");
			} else if (arg.isstring()) {
				Log.console(arg.checkjstring());
			} else {
				Log.console(String.valueOf(arg.checkuserdata()));
			}
			return NONE;
		}
	}

	/**
	 * The first argument is the key. Every later argument is itself looked up through T.get before
	 * substitution, so each one is a translation key, not literal text. T("k", "a") becomes
	 * T.get("k", T.get("a")).
	 */
	static class GlobalsTranslate extends VarArgFunction {
		@Override
		public Varargs invoke(Varargs args) {
			// No arguments give an empty string. More than ten arguments fall through to the nil
			// return at the end.
			if (args.narg() == 0) {
				return CoerceJavaToLua.coerce("");
			} else if (args.narg() == 1) {
				return CoerceJavaToLua.coerce(T.get(args.checkjstring(1)));
			} else if (args.narg() == 2) {
				return CoerceJavaToLua.coerce(T.get(args.checkjstring(1), T.get(args.checkjstring(2))));
			} else if (args.narg() == 3) {
				return CoerceJavaToLua.coerce(T.get(args.checkjstring(1), T.get(args.checkjstring(2)), T.get(args.checkjstring(3))));
			} else if (args.narg() == 4) {
				return CoerceJavaToLua.coerce(T.get(args.checkjstring(1), T.get(args.checkjstring(2)), T.get(args.checkjstring(3)), T.get(args.checkjstring(4))));
			} else if (args.narg() == 5) {
				return CoerceJavaToLua.coerce(T.get(args.checkjstring(1), T.get(args.checkjstring(2)), T.get(args.checkjstring(3)), T.get(args.checkjstring(4)), T.get(args.checkjstring(5))));
			} else if (args.narg() == 6) {
				return CoerceJavaToLua.coerce(T.get(args.checkjstring(1), T.get(args.checkjstring(2)), T.get(args.checkjstring(3)), T.get(args.checkjstring(4)), T.get(args.checkjstring(5)), T.get(args.checkjstring(6))));
			} else if (args.narg() == 7) {
				return CoerceJavaToLua.coerce(T.get(args.checkjstring(1), T.get(args.checkjstring(2)), T.get(args.checkjstring(3)), T.get(args.checkjstring(4)), T.get(args.checkjstring(5)), T.get(args.checkjstring(6)), T.get(args.checkjstring(7))));
			} else if (args.narg() == 8) {
				return CoerceJavaToLua.coerce(T.get(args.checkjstring(1), T.get(args.checkjstring(2)), T.get(args.checkjstring(3)), T.get(args.checkjstring(4)), T.get(args.checkjstring(5)), T.get(args.checkjstring(6)), T.get(args.checkjstring(7)), T.get(args.checkjstring(8))));
			} else if (args.narg() == 9) {
				return CoerceJavaToLua.coerce(T.get(args.checkjstring(1), T.get(args.checkjstring(2)), T.get(args.checkjstring(3)), T.get(args.checkjstring(4)), T.get(args.checkjstring(5)), T.get(args.checkjstring(6)), T.get(args.checkjstring(7)), T.get(args.checkjstring(8)), T.get(args.checkjstring(9))));
			} else if (args.narg() == 10) {
				return CoerceJavaToLua.coerce(T.get(args.checkjstring(1), T.get(args.checkjstring(2)), T.get(args.checkjstring(3)), T.get(args.checkjstring(4)), T.get(args.checkjstring(5)), T.get(args.checkjstring(6)), T.get(args.checkjstring(7)), T.get(args.checkjstring(8)), T.get(args.checkjstring(9)), T.get(args.checkjstring(10))));
			}
			return NIL;
		}
	}

	/**
	 * Formats a value through T.getNumber. Nil, unparsable strings and failed conversions all fall
	 * back to formatting 0.
	 */
	static class GlobalsFormatNumber extends OneArgFunction {
		@Override
		public LuaValue call(LuaValue number) {
			if (number.isnil()) {
				return CoerceJavaToLua.coerce(T.getNumber(0L));
			} else if (number.type() == TSTRING) {
				try {
					return CoerceJavaToLua.coerce(T.getNumber(Long.parseLong(number.checkjstring())));
				} catch (Exception e) {
					return CoerceJavaToLua.coerce(T.getNumber(0L));
				}
			} else if (number.isint()) {
				try {
					return CoerceJavaToLua.coerce(T.getNumber(number.checkint()));
				} catch (Exception e) {
					return CoerceJavaToLua.coerce(T.getNumber(0L));
				}
			} else if (number.islong()) {
				try {
					return CoerceJavaToLua.coerce(T.getNumber(number.checklong()));
				} catch (Exception e) {
					return CoerceJavaToLua.coerce(T.getNumber(0L));
				}
			} else if (number.isnumber()) {
				try {
					return CoerceJavaToLua.coerce(T.getNumber(number.checkdouble()));
				} catch (Exception e) {
					return CoerceJavaToLua.coerce(T.getNumber(0L));
				}
			}
			// Booleans, tables, functions and userdata are not handled by any branch and give nil.
			return NIL;
		}
	}
}
