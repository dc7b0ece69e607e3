package com.belratix.base.view;

import android.content.Context;
import android.widget.ImageView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ResourceHelper;
import com.belratix.dolphin.utilities.DialogManager;

/**
 * A message with a header image, a title, a text and a main button. The main button closes the
 * dialog and hands its action to DialogManager, the MessageDialogDelegate of the game.
 */
public class MessageDialogView extends DialogView {

    public interface MessageDialogDelegate {
        boolean handleAction(Context context, String action);
    }

    protected String action;

    public MessageDialogView(Context context) {
        super(context);
        load(R.layout.message_dialog_view);
        // Default title and action; setButton later changes only the title or image and keeps this
        // action.
        button(R.id.main_button, "OK", () -> mainButtonClicked());
        // A null title keeps the close button's text from the layout.
        button(R.id.close_button, null, () -> dismiss());
    }

    /** Keys: title, description, headerImage, buttonImage (a button command), action. */
    public static MessageDialogView getView(Context context, StormHashMap dict) {
        MessageDialogView view = new MessageDialogView(context);
        view.init(dict);
        return view;
    }

    public static MessageDialogView getView(Context context, String headerImageFile, String text,
            String buttonText, String buttonImage, String action) {
        return getView(context, drawableForFile(headerImageFile), text, buttonText, drawableForFile(buttonImage), action);
    }

    public static MessageDialogView getView(Context context, int headerDrawable, String text,
            String buttonText, int buttonImage, String action) {
        MessageDialogView view = new MessageDialogView(context);
        view.setHeaderImage(headerDrawable);
        view.label(R.id.description_label, text);
        view.setButton(buttonText, buttonImage);
        view.action = action;
        return view;
    }

    public static MessageDialogView getViewWithFailureMessage(Context context, String text) {
        return getView(context, R.drawable.header_failure, text, null, 0, null);
    }

    @Override
    public void init(StormHashMap dict) {
        // A missing or unknown headerImage gives drawable 0, which hides the header.
        setHeaderImage(drawableForFile(dict.getString("headerImage")));
        label(R.id.title_label, dict.getString("title"));
        label(R.id.description_label, dict.getString("description"));
        action = dict.getString("action");
        // Button commands: "setTitle:OK", "setImage:file.png", "setTitleAndImage:FIGHT;file.png".
        String command = dict.getString("buttonImage");
        if (command != null && command.indexOf(':') >= 0) {
            // Example: "setTitleAndImage:FIGHT;file.png" gives args FIGHT and file.png; limit 2
            // keeps any further ';' in the image part.
            String[] args = command.substring(command.indexOf(':') + 1).split(";", 2);
            if (command.startsWith("setImage:")) {
                setButton(null, drawableForFile(args[0]));
            } else if (command.startsWith("setTitle")) {
                setButton(args[0], args.length > 1 ? drawableForFile(args[1]) : 0);
            }
        }
    }

    protected void setHeaderImage(int drawable) {
        ImageView header = (ImageView) findViewById(R.id.header_image);
        // With drawable 0 the header is gone and takes no space.
        header.setVisibility(drawable == 0 ? GONE : VISIBLE);
        if (drawable != 0) {
            header.setImageResource(drawable);
        }
    }

    /** Sets the main button's title and image; an empty title or a 0 image leaves the current one. */
    protected void setButton(String title, int image) {
        button(R.id.main_button, title == null || title.length() == 0 ? null : title, null);
        if (image != 0) {
            findViewById(R.id.main_button).setBackgroundResource(image);
        }
    }

    /** The drawable named by an image file's base name ("header_failure.png"), or 0. */
    public static int drawableForFile(String file) {
        if (file == null || file.length() == 0) {
            return 0;
        }
        // Cuts at the first dot: "gem-small.2x.png" gives gem_small. A query string is not removed
        // here.
        String name = file.substring(file.lastIndexOf('/') + 1);
        if (name.indexOf('.') >= 0) {
            name = name.substring(0, name.indexOf('.'));
        }
        return ResourceHelper.getDrawable(name.replace('-', '_'));
    }

    /** Closes the dialog and then performs its action, if any. */
    public void mainButtonClicked() {
        // The delegate is told of the close before the action runs.
        dismiss();
        if (action != null && action.length() > 0) {
            performAction(action);
        }
    }

    protected void performAction(String action) {
        DialogManager.instance().handleAction(getContext(), action);
    }
}
