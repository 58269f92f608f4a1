package eu.valvavia.officemanagement101.menu;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.removeActor;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Align;

import eu.valvavia.officemanagement101.cursor.CursorClickListener;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.scripting.ScriptIndexImplementer;
import eu.valvavia.officemanagement101.skin.UiSkin;

/**
 * Small centred dialog placed in a wrapper table. It holds optional wrapped text, highlight rows
 * and a row of buttons.
 */
public class PopupDialog
{
    private Dialog dialog;
    private Table contentWrapperTable;
    private Table contentTable;
    private Table buttonTable;
    private boolean finishSpeech = false;

    public PopupDialog (final Table dialogWrapperTable)
    {
        // A width of 0 means no preferred width is set. Only the 150..300 clamp applies.
        this(dialogWrapperTable, 0);
    }

    public PopupDialog (final Table dialogWrapperTable, final float dialogWidth)
    {
        this(dialogWrapperTable, null, dialogWidth);
    }

    public PopupDialog (final Table dialogWrapperTable, final String text)
    {
        this(dialogWrapperTable, text, 0);
    }

    public PopupDialog (final Table dialogWrapperTable, final String text, final float dialogWidth)
    {
        // Default gap of 4 between the content and the buttons.
        this(dialogWrapperTable, text, dialogWidth, 4);
    }

    public PopupDialog (final Table dialogWrapperTable, final String text, final float dialogWidth, final float buttonTop)
    {
        dialog = new Dialog("", UiSkin.skin, "dialog");

        // Clears the Dialog's built-in content and button tables, so all layout goes through
        // contentWrapperTable.
        dialog.getButtonTable().getParent().clear();

        contentWrapperTable = new Table();

        Cell<Table> contentWrapperTableCell = dialog.add(contentWrapperTable).maxWidth(300).minWidth(150).padTop(5).padBottom(3);

        if (dialogWidth > 0)
            contentWrapperTableCell.prefWidth(dialogWidth);

        contentTable = new Table(UiSkin.skin);
        contentTable.defaults().padLeft(5).padRight(5);

        contentWrapperTable.add(contentTable).expandX().fillX();
        if (text != null)
        {
            final Label textLabel = new Label(text, UiSkin.skin, "dialog");
            textLabel.setWrap(true);
            textLabel.setAlignment(Align.center);
            contentTable.add(textLabel).expandX().fillX();
        }

        contentWrapperTable.row();

        buttonTable = new Table();
        buttonTable.defaults().padLeft(5).padRight(5);
        contentWrapperTable.add(buttonTable).expandX().fillX().spaceTop(buttonTop);

        // Replaces whatever the wrapper held, so only one dialog per wrapper is shown.
        dialogWrapperTable.clear();
        dialogWrapperTable.add(dialog);
        dialogWrapperTable.toFront();

        dialog.setVisible(false);
    }

    public void show ()
    {
        dialog.setVisible(true);
        dialog.setTransform(true);
        dialog.setScale(0.1f, 0.1f);
        dialog.setOrigin(dialog.getPrefWidth() / 2, dialog.getPrefHeight() / 2);
        dialog.addAction(sequence(scaleTo(1, 1, 0.3f, Interpolation.exp10Out)));
    }

    public void close ()
    {
        // Listeners are removed first so nothing reacts to clicks during the 0.3 s fade and
        // shrink. removeActor then takes the dialog off the stage.
        dialog.clearActions();
        dialog.clearListeners();
        dialog.hide(sequence(
                parallel(fadeOut(0.3f, Interpolation.fade),
                        scaleTo(0.1f, 0.1f, 0.3f, Interpolation.exp10In)),
                removeActor()));

        Hover.close(Hover.actor);
    }

    public Table getContentTable ()
    {
        return contentTable;
    }

    public Table addHighlight ()
    {
        return addHighlight(0);
    }

    /**
     * Each call adds a new row. A minHeight of 0 or less leaves the height unconstrained.
     */
    public Table addHighlight (float minHeight)
    {
        contentTable.row();

        Table highlightTable = new Table(UiSkin.skin);
        highlightTable.setBackground("dialog_highlight");

        if (minHeight > 0)
            contentTable.add(highlightTable).expandX().fillX().pad(0).minHeight(minHeight);
        else
            contentTable.add(highlightTable).expandX().fillX().pad(0);

        return highlightTable;
    }

    /**
     * Runs the script function but leaves the dialog open.
     */
    public TextButton addNonClosingButton (final String text, final ScriptIndexImplementer object, final String functionName, final Object... objects)
    {
        TextButton button = new TextButton(text, UiSkin.skin, "dialog");
        buttonTable.add(button);
        button.addListener(new CursorClickListener()
        {
            @Override
            public void clicked (InputEvent event, float x, float y)
            {
                object.executeFunction(functionName, objects);
            }
        });
        return button;
    }

    public TextButton addButton (final String text, final ScriptIndexImplementer object, final String functionName, final Object... objects)
    {
        TextButton button = new TextButton(text, UiSkin.skin, "dialog");
        // The closing listener is added before the script listener, so a click closes the dialog
        // first and then runs the function.
        button = addButton(button);
        button.addListener(new CursorClickListener()
        {
            @Override
            public void clicked (InputEvent event, float x, float y)
            {
                object.executeFunction(functionName, objects);
            }
        });
        return button;
    }

    public TextButton addButton (String text)
    {
        TextButton button = new TextButton(text, UiSkin.skin, "dialog");
        return addButton(button);
    }

    /**
     * Every button added through here closes the dialog when clicked.
     */
    public TextButton addButton (TextButton button)
    {
        buttonTable.add(button);
        button.addListener(new CursorClickListener()
        {
            @Override
            public void clicked (InputEvent event, float x, float y)
            {
                close();
            }
        });
        return button;
    }

    public static String parseText (final MapScreen mapScreen, final String text)
    {
        return parseText(mapScreen, text, "#4A5D77");
    }

    /**
     * Turns markup into label colour codes. For example, "Hi <HIGHLIGHT>Bob</HIGHLIGHT>" becomes
     * "[#4A5D77]Hi [#8F563B]Bob[#4A5D77]". The result always starts with a colour code.
     */
    public static String parseText (final MapScreen mapScreen, final String text, final String defaultColorCode)
    {
        String editedText = new String(text);

        editedText = editedText.replaceAll("<HIGHLIGHT>", "[#8F563B]");
        editedText = editedText.replaceAll("</HIGHLIGHT>", "[" + defaultColorCode + "]");

        editedText = editedText.replace("<PLAYER_NAME>", mapScreen.getPlayerCompany().getBossName());
        editedText = editedText.replace("<PLAYER_COMPANY_NAME>", mapScreen.getPlayerCompany().name);

        return "[" + defaultColorCode + "]" + editedText;
    }

    public void finishSpeech ()
    {
        finishSpeech = true;
    }

    public Label SpeechLabel (final MapScreen mapScreen, final String text)
    {
        return SpeechLabel(mapScreen, text, null);
    }

    /**
     * Reveals the next character after a delay. It waits longer after "," (0.05 s), "." (0.1 s)
     * and "!"/"?" (0.2 s) than after other characters (0.02 s).
     */
    private void updateSpeech (final String speechText, final Label speechLabel)
    {
        float speechDelay = 0.02f;
        // Label text is compared in raw characters, markup included, so the position indexes
        // speechText directly.
        int position = speechLabel.getText().length + 1;
        String lastChar = speechText.substring(position - 1, position);
        if (lastChar.equals("["))
        {
            // Fast forward to the next [] embedded color and color code
            position = position + speechText.substring(position, speechText.length()).indexOf("]") + 1;
        }
        else if (lastChar.equals("\\"))
        {
            // add one more character after the \ backslash
            position++;
        }
        else if (lastChar.equals(","))
        {
            speechDelay = 0.05f;
        }
        else if (lastChar.equals("."))
        {
            speechDelay = 0.1f;
        }
        else if (lastChar.equals("!"))
        {
            speechDelay = 0.2f;
        }
        else if (lastChar.equals("?"))
        {
            speechDelay = 0.2f;
        }

        speechLabel.setText(speechText.substring(0, position));

        // finishSpeech() shows the rest at once. The length check below then ends the chain.
        if (finishSpeech)
            speechLabel.setText(speechText);

        if (speechLabel.getText().length < speechText.length())
        {
            Runnable updateRunnable = new Runnable()
            {
                @Override
                public void run ()
                {
                    updateSpeech(speechText, speechLabel);
                }
            };

            // Each step schedules the next one as an action on the label itself.
            speechLabel.addAction(sequence(delay(speechDelay), run(updateRunnable)));
        }
    }

    /**
     * preAction runs before typing starts. Without one, typing begins on the next act.
     */
    public Label SpeechLabel (final MapScreen mapScreen, final String text, Action preAction)
    {
        if (preAction == null)
            preAction = sequence();

        final String speechText = parseText(mapScreen, text);
        Log.debug(speechText);

        // The flag is shared by the whole dialog, so starting a new speech clears an earlier
        // finish request.
        finishSpeech = false;

        int position = 1;
        // parseText always puts "[" first, so the opening colour code is revealed whole in the
        // first step.
        String lastChar = speechText.substring(position - 1, position);
        if (lastChar.equals("["))
        {
            // Fast forward to the next [] embedded color and color code
            position = position + speechText.substring(position, speechText.length()).indexOf("]") + 1;
        }
        else if (lastChar.equals("\\"))
        {
            // add one more character after the \ backslash
            position++;
        }

        final Label speechLabel = new Label(" ", UiSkin.skin, "speech");
        speechLabel.setWrap(true);

        // Typing is scheduled only if text remains after the first step.
        if (position < speechText.length())
        {
            speechLabel.setText(speechText.substring(0, position));

            Runnable updateRunnable = new Runnable()
            {
                @Override
                public void run ()
                {
                    updateSpeech(speechText, speechLabel);
                }
            };

            speechLabel.addAction(sequence(preAction, run(updateRunnable)));
        }

        return speechLabel;
    }
}
