/*
 * A rich editor that stacks EditText boxes and ImageItemView tiles in a vertical LinearLayout and
 * converts that stack to and from JSON arrays whose entries carry content_type 1 for text or 2 for
 * an image. setContent(JsonArray) turns entries into EditorContent values, and setContent(List)
 * rebuilds the children, adding a trailing empty text box when the list is empty or ends with an
 * image. FocusState tracks the focused box and its cursor, so insertImages can split that box at
 * the cursor and put images between the halves. Key and click handlers merge boxes on backspace
 * and open a text box after a tapped image, while removeView keeps the last text box that follows
 * an image. Local images are decoded on a pool of five threads that is shut down on detach and
 * recreated when needed.
 */
package com.velnotix.neighborhood.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.velnotix.neighborhood.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.BitmapUtils;
import unnamed.ImageItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import unnamed.VolleyManager;

public class IllustratedEditor extends LinearLayout {

    /**
     * Null while no text box is tracked; set by each box's focus listener and by focusEditText,
     * cleared by clearFocus.
     */
    private FocusState focusState;
    /**
     * Runs local bitmap decoding off the UI thread; shut down in onDetachedFromWindow and
     * recreated by ImageItemView.setImage if needed.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(5);
    /**
     * The hint is shown only while the editor holds a single text box; onViewAdded, onViewRemoved
     * and setHint apply or clear it.
     */
    private String hint;
    /**
     * The lone text box currently showing the hint, or null when the editor has more than one
     * child.
     */
    private EditText currentEditText;

    public IllustratedEditor(Context context) {
        super(context);
        initView(context, null);
    }

    public IllustratedEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public IllustratedEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public IllustratedEditor(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    /**
     * Sets up middle dividers, vertical layout and a minimum height, then adds the first, empty
     * text box. A tap on the editor's own area focuses the last box only while there is at most
     * one child.
     */
    private void initView(Context context, AttributeSet attrs) {
        setDividerDrawable(ContextCompat.getDrawable(context, R.drawable.divider_illustrated_edit_text));
        setShowDividers(SHOW_DIVIDER_MIDDLE);
        setOrientation(VERTICAL);
        setGravity(Gravity.START);
        setMinimumHeight(context.getResources().getDimensionPixelSize(R.dimen.illustrated_editor_min_height));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getChildCount() <= 1)
                    focusLastEditText();
            }
        });

        // The hint is read from index 0 of the styleable; with null attrs the no-attrs constructor
        // still works, and the hint stays null.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IllustratedEditor);
        hint = a.getString(0);
        a.recycle();

        // onViewAdded runs during this call and gives the hint to this first box.
        addTextEditor(getChildCount(), null);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        View first = getChildAt(0);
        if (getChildCount() == 1 && first instanceof EditText) {
            ((EditText) first).setHint(hint);
            currentEditText = (EditText) first;
        } else if (currentEditText != null) {
            currentEditText.setHint(null);
            currentEditText = null;
        }
    }

    @Override
    public void onViewRemoved(View child) {
        // Puts the hint back when a removal leaves a single text box.
        super.onViewRemoved(child);
        if (getChildCount() == 1 && getChildAt(0) instanceof EditText) {
            currentEditText = (EditText) getChildAt(0);
            currentEditText.setHint(hint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // shutdown refuses new decode tasks but lets queued ones finish; setImage builds a new
        // pool if the view is reused.
        super.onDetachedFromWindow();
        executor.shutdown();
    }

    /**
     * Rebuilds all children in order, casting text values to CharSequence and image values to
     * ImageItem. For example [image] gives an image then an empty box, while [text] gives just one
     * box.
     */
    public void setContent(List<EditorContent<?>> contents) {
        removeAllViews();
        if (contents != null) {
            for (EditorContent<?> content : contents) {
                switch (content.getType()) {
                    case EditorContent.TYPE_TEXT:
                        addTextEditor(getChildCount(), (CharSequence) content.getValue());
                        break;
                    case EditorContent.TYPE_IMAGE:
                        addImageItem(getChildCount(), (ImageItem) content.getValue());
                        break;
                }
            }
        }

        if (contents == null || contents.size() == 0 ||
                contents.get(contents.size() - 1).getType() == EditorContent.TYPE_IMAGE) {
            addTextEditor(getChildCount(), null);
        }
    }

    /**
     * Each element is read as a JSON object; entries without a primitive content_type are skipped,
     * type 1 takes the "content" string, type 2 loads the "content" object into an ImageItem, and
     * other types are dropped. A null array gives a single empty box.
     */
    public void setContent(JsonArray contents) {
        List<EditorContent<?>> editorContents = new ArrayList<>();
        if (contents != null)
            for (int index = 0, len = contents.size(); index < len; index++) {
                final JsonObject object = contents.get(index).getAsJsonObject();
                if (!object.has("content_type") || !object.get("content_type").isJsonPrimitive()) continue;

                switch (object.get("content_type").getAsInt()) {
                    case EditorContent.TYPE_TEXT:
                        final String text = object.get("content").getAsString();
                        editorContents.add(new TextContent() {
                            @Override
                            public String getValue() {
                                return getText();
                            }

                            public String getText() {
                                return text;
                            }
                        });
                        break;
                    case EditorContent.TYPE_IMAGE:
                        final ImageItem image = new ImageItem();
                        image.loadFromJson(object.getAsJsonObject("content"));
                        editorContents.add(new ImageContent() {
                            @Override
                            public ImageItem getValue() {
                                return getImage();
                            }

                            public ImageItem getImage() {
                                return image;
                            }
                        });
                        break;
                }
            }
        setContent(editorContents);
    }

    public void setHint(@StringRes int resId) {
        setHint(getContext().getString(resId));
    }

    /**
     * Stores the hint for later child changes and applies it now if the editor is a single text
     * box.
     */
    public void setHint(String hint) {
        this.hint = hint;
        if (getChildCount() == 1 && getChildAt(0) instanceof EditText) {
            ((EditText) getChildAt(0)).setHint(hint);
        }
    }

    /**
     * Valid indexes run from 0 to the child count inclusive; anything else adds nothing and
     * returns null. The box is inflated without attaching so addView can place it at the index.
     */
    private EditText addTextEditor(final int index, CharSequence content) {
        if (index > getChildCount() || index < 0) return null;

        final EditText editText = (EditText) LayoutInflater.from(getContext()).
                inflate(R.layout.view_illustrated_edit_text, this, false);
        editText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Backspace at the very start merges this text box into the previous one
                if (event.getAction() == KeyEvent.ACTION_UP && ((EditText) v).getSelectionStart() == 0
                        && ((EditText) v).getSelectionEnd() == 0 && keyCode == KeyEvent.KEYCODE_DEL) {
                    // Fires on key-up only when the cursor is at position 0 with nothing selected.
                    int thisIndex = getChildIndex(v);
                    if (thisIndex == 0) {  // 处理第一个占位编辑框
                        // The empty leading box is dropped only if other children follow, passing
                        // focus to the next child when that is a text box.
                        if (getChildCount() > 1 && ((EditText) v).length() == 0) {
                            View next = getChildAt(1);
                            if (next instanceof EditText)
                                focusEditText((EditText) next, ((EditText) next).length());
                            removeView(v);
                        }
                    } else {
                        // If the previous child is a text box, this box's text is appended there
                        // with the cursor at the join: prev "ab" and this "cd" become "abcd" with
                        // the cursor at 2. This box is then emptied and removed, unless removeView
                        // keeps it as the last box after an image.
                        View prev = getChildAt(thisIndex - 1);
                        if (prev instanceof EditText) {
                            int len = ((EditText) prev).getText().length();
                            ((EditText) prev).append(((EditText) v).getText());
                            focusEditText(((EditText) prev), len);
                            ((EditText) v).setText(null);
                        }

                        // After an image, a non-empty box keeps its text and stays put; only an
                        // empty one is removed.
                        if (((EditText) v).length() == 0) {
                            removeView(v);
                        }
                    }
                }
                // Returning false lets the EditText still handle the key itself.
                return false;
            }
        });
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Tracks the focused box, then forwards the event to the editor's own
                // OnFocusChangeListener with the child as the view.
                if (hasFocus) {
                    focusState = new FocusState((EditText) v);
                } else {
                    focusState = null;
                }
                OnFocusChangeListener listener = getOnFocusChangeListener();
                if (listener != null) {
                    listener.onFocusChange(v, hasFocus);
                }
            }
        });
        editText.setText(content);
        addView(editText, index);

        return editText;
    }

    /**
     * Splits the focused box at the cursor and inserts the images between the two halves. With
     * "hello|world" in the only box, the result is "hello", image 1, image 2, "world", and focus
     * then moves to the "world" box at position 0.
     */
    public List<ImageItemView> insertImages(ImageItem... images) {

        // With no tracked box, the last child is taken as a text box and focused at its end, so
        // all its text counts as before the cursor; the fallback sets the state if the focus
        // listener did not.
        if (focusState == null) {
            EditText last = (EditText) getChildAt(getChildCount() - 1);
            focusEditText(last, last.length());
            if (focusState == null) focusState = new FocusState(last);
        }

        List<ImageItemView> views = new ArrayList<>();
        String beforeText = focusState.textBeforeCursor();
        String afterText = focusState.textAfterCursor();
        // True when the focused box is the last child; insertion then keeps a text box after the
        // images even when the text after the cursor is empty.
        boolean lastEdit = getChildCount() == focusState.cursorIndex() + 1;
        // One newline at each side of the cursor is dropped because the image already breaks the
        // line: "a\n|\nb" splits into "a" and "b".
        if (beforeText.endsWith("\n")) {
            beforeText = beforeText.substring(0, beforeText.length() - 1);
        }
        if (afterText.startsWith("\n")) {
            afterText = afterText.replaceFirst("\n", "");
        }
        int index = 0;
        // With nothing before the cursor the images go in at the box's index, pushing the box
        // down; the box is then removed if empty, which removeView refuses when it is last after
        // an image, or set to the remaining text.
        if (beforeText.isEmpty()) {
            for (ImageItem image : images) {
                ImageItemView itemView = addImageItem(focusState.cursorIndex(), image);
                views.add(itemView);
            }
            if (afterText.isEmpty()) {
                removeView(focusState.editText);
            } else {
                focusState.editText.setText(afterText);
            }
        } else {
            focusState.editText.setText(beforeText);
            // Images and the optional new text box both go in right after the kept front half;
            // each image is added at index++ before the after-text box, which ends up after all of
            // them.
            index = focusState.cursorIndex() + 1;
            if (!afterText.isEmpty() || lastEdit) {
                addTextEditor(index, afterText);
            }
            for (ImageItem image : images) {
                views.add(addImageItem(index++, image));
            }
        }
        // The search starts at the last image's own index, which never matches, so it finds the
        // first text box after the images; focus is set after a 400 ms delay.
        if (views.size() > 0) {
            ImageItemView lastItem = views.get(views.size() - 1);
            final EditText editText = findEditTextAfter(lastItem);

            if (editText != null)
                editText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        focusEditText(editText, 0);
                    }
                }, 400);
        }

        return views;
    }

    /**
     * Uses the same index bounds as addTextEditor. Tapping the picture focuses the text box right
     * after it, creating an empty one when the image is last or followed by another image; the
     * delete button asks for confirmation and then goes through the overridden removeView.
     */
    private ImageItemView addImageItem(final int index, final ImageItem image) {
        if (index > getChildCount() || index < 0) return null;

        final ImageItemView itemView = new ImageItemView(getContext());
        itemView.setImage(image);

        itemView.imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final int index = getChildIndex(itemView);
                if (getChildCount() == index + 1 || getChildAt(index + 1) instanceof ImageItemView) {
                    EditText editText = addTextEditor(index + 1, null);
                    focusEditText(editText, 0);
                } else {
                    EditText editText = (EditText) getChildAt(index + 1);
                    focusEditText(editText, 0);
                }
            }
        });

        itemView.deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.illustrated_editor_delete_image_dialog_title)
                        .setMessage(R.string.illustrated_editor_delete_image_dialog_message)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                removeView(itemView);
                            }
                        })
                        .show();
            }
        });

        addView(itemView, index);
        return itemView;
    }

    /**
     * Clearing focus first makes requestFocus run the focus listener again, whether the target is
     * the tracked box or a different one, which then becomes tracked. The selection index must lie
     * between 0 and the box's length.
     */
    private void focusEditText(EditText editText, int selectionIndex) {
        if (focusState != null) {
            if (focusState.isSameEditText(editText)) {
                editText.clearFocus();
            } else {
                clearFocus();
                focusState = new FocusState(editText);
            }
        }

        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks the input method to show the soft keyboard for this box.
        imm.showSoftInput(editText, 0);
        editText.setSelection(selectionIndex);
    }

    @Override
    public void clearFocus() {
        if (focusState != null) {
            focusState.editText.clearFocus();
            focusState = null;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (getChildCount() > 0) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof EditText) {
                    builder.append(((EditText) child).getText().toString());
                } else if (child instanceof ImageItemView) {
                    builder.append(String.format(Locale.US, "{{%s}}", ((ImageItemView) child).image.getPath()));
                }
            }
        }
        return builder.toString();
    }

    /**
     * Empty text boxes are omitted, while every image is written with ImageItem.toJson; the
     * content_type numbers match those setContent(JsonArray) reads. A result with no entries is
     * returned as null, not as an empty array.
     */
    public JsonArray getContent() {
        JsonArray contents = new JsonArray();
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof EditText) {
                String text = ((EditText) view).getText().toString();
                if (!text.isEmpty()) {
                    JsonObject object = new JsonObject();
                    object.addProperty("content_type", 1);
                    object.addProperty("content", text);
                    contents.add(object);
                }
            } else if (view instanceof ImageItemView) {
                JsonObject object = new JsonObject();
                object.addProperty("content_type", 2);
                object.add("content", ((ImageItemView) view).image.toJson());
                contents.add(object);
            }
        }

        return contents.size() == 0 ? null : contents;
    }

    /**
     * ALL matches every image tile; any other type matches tiles whose image has that exact
     * source, in layout order.
     */
    public List<ImageItemView> getImagesOfType(ImageItem.ImageSource type) {
        List<ImageItemView> imageItems = new ArrayList<>();
        int len = getChildCount();
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                View view = getChildAt(i);
                if (view instanceof ImageItemView &&
                        (type == ImageItem.ImageSource.ALL || ((ImageItemView) view).image.getSource() == type)) {
                    imageItems.add(((ImageItemView) view));
                }
            }
        }
        return imageItems;
    }

    @Override
    public boolean isFocused() {
        boolean result = false;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view.isFocused()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Linear search by identity of children; returns -1 when the view is not a child.
     */
    private int getChildIndex(View child) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).equals(child)) {
                return i;
            }
        }

        return -1;
    }

    private EditText findEditTextAfter(ImageItemView child) {
        int start = getChildIndex(child);
        EditText editText = null;
        for (int i = start; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof EditText) {
                editText = (EditText) getChildAt(i);
                break;
            }
        }
        return editText;
    }

    @Override
    public void removeView(View view) {
        int index = getChildIndex(view);
        // The trailing text box after an image is never removed
        if (view instanceof EditText &&
                index == getChildCount() - 1 &&
                index > 0) {
            if (getChildAt(index - 1) instanceof ImageItemView) {
                return;
            }
        }
        super.removeView(view);
    }

    private EditText getLastEditText() {
        // Casts the last child to EditText, relying on the editor ending with a text box.
        return (EditText) getChildAt(getChildCount() - 1);
    }

    public void focusLastEditText() {
        EditText lastEditText = getLastEditText();
        focusEditText(lastEditText, lastEditText.getText().length());
    }

    /**
     * Wraps the focused box; cursorIndex looks the box up again on each call, so it stays right
     * after children are inserted before it.
     */
    private class FocusState {

        public EditText editText;

        public FocusState(EditText editText) {
            this.editText = editText;
        }

        public String textBeforeCursor() {
            // With a selection range, the selected text falls into neither half, so insertImages
            // drops it.
            return editText.getText().subSequence(0, editText.getSelectionStart()).toString();
        }

        public String textAfterCursor() {

            return editText.getText().subSequence(editText.getSelectionEnd(), editText.length()).toString();
        }

        public int cursorIndex() {
            return getChildIndex(editText);
        }

        public boolean isSameEditText(EditText editor) {
            return editor == editText;
        }
    }

    /**
     * An image tile inflated from a container layout, exposing its picture view and delete button
     * for the editor's handlers. setImage decodes local files on the editor's executor and posts
     * the bitmap back to the UI thread, applying it only if the image is still local; network
     * images load through the Volley ImageLoader, and other sources leave the view empty.
     */
    public class ImageItemView extends FrameLayout {

        public AspectRatioFixImageView imageView;
        public ImageButton deleteButton;
        public ImageItem image;

        public ImageItemView(Context context) {
            super(context);
            initViews(context, null);
        }

        private void initViews(Context context, AttributeSet attrs) {
            inflate(getContext(), R.layout.view_illustrated_editor_image_container, this);
            imageView = (AspectRatioFixImageView) findViewById(R.id.ivContent);
            deleteButton = (ImageButton) findViewById(R.id.ibDelete);
        }

        public void setImage(final ImageItem image) {
            this.image = image;
            if (image.getSource() == ImageItem.ImageSource.LOCAL_IMAGE) {
                // A pool shut down on detach cannot take tasks, so a fresh five-thread pool
                // replaces it.
                if (executor.isShutdown()) executor = Executors.newFixedThreadPool(5);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bitmap = BitmapUtils.decodeFileScaled(image.getPath(), 720, 102400);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (image.getSource() == ImageItem.ImageSource.LOCAL_IMAGE)
                                    imageView.setLocalImageBitmap(bitmap);
                            }
                        });
                    }
                });
            } else if (image.getSource() == ImageItem.ImageSource.NETWORK_IMAGE) {
                imageView.setImageUrl(image.getPath(), VolleyManager.getInstance(getContext()).getImageLoader());
            }
        }
    }

    /**
     * TextContent and ImageContent fix getType; callers supply getValue, as setContent(JsonArray)
     * does with anonymous subclasses.
     */
    public static abstract class TextContent implements EditorContent<String> {
        @Override
        public int getType() {
            return TYPE_TEXT;
        }
    }

    public static abstract class ImageContent implements EditorContent<ImageItem> {

        @Override
        public int getType() {
            return TYPE_IMAGE;
        }
    }

    /**
     * The TYPE values are the same numbers used as content_type in the JSON that getContent writes
     * and setContent reads.
     */
    public interface EditorContent<T> {
        int TYPE_TEXT = 1;
        int TYPE_IMAGE = 2;

        T getValue();

        int getType();
    }
}
