package com.velnotix.neighborhood.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velnotix.neighborhood.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.ImageData;
import unnamed.ImageSource;
import unnamed.ResourceUtils;

/**
 * it is used to provide a LinearLayout to allow inserting images
 *  between the text.
 *
 */
public class ImageInEditText extends LinearLayout {
    /**
     * This is null until an EditText is focused through focusEditText, and is reset by clearFocus.
     */
    EditState editState;
    /**
     * 存放图片和EditText的列表
     */
    private List items = new ArrayList<>();


    public ImageInEditText(Context context) {
        super(context);
        initView(context, null);
    }


    public ImageInEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public ImageInEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ImageInEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }


    private void initView(Context context, AttributeSet attrs){
        setDividerDrawable(ResourceUtils.getDrawable(context, R.drawable.divider_image_in_edit_text));
        setShowDividers(SHOW_DIVIDER_MIDDLE);
        setOrientation(VERTICAL);
        setGravity(Gravity.START);

        addEditText(getChildCount(), null);

    }

    public void rebuildChildren(){
        removeAllViews();
        for(Object item:items){
            if(item instanceof String){
                addEditText(getChildCount(), item.toString());
            }else if(item instanceof ImageData){
                addImageView(getChildCount(), (ImageData) item);
            }
        }
        // A trailing EditText is added when there are no items or the last item is an image, so
        // there is always somewhere to type after the content.
        if(items==null||items.size()==0||items.get(items.size()-1) instanceof ImageData){
            addEditText(getChildCount(), null);
        }
    }


    /**
     * Add an {@link EditText} at the specified index.
     * @param index specified index.
     * @param contents contents of it.
     * @return The {@link EditText} has been add.
     */
    private EditText addEditText(int index, String contents){
        // An index equal to the child count appends at the end. Any index outside 0..count returns
        // null and adds nothing.
        if(index>getSize() || index<0)
            return null;
        //加载editText布局
        EditText editText = (EditText) LayoutInflater.from(getContext()).inflate(R.layout.view_edittext_in_richtext,
                this, false);
        editText.setOnKeyListener(new EditTextKeyListener(this, editText));

        editText.setOnFocusChangeListener(new EditTextFocusListener(this));
        editText.setText(contents);

        addView(editText, index);
        return editText;
    }

    /**
     * Insert selected images into the {@link EditText}, according to the cursor position,
     * and do some decision of whether to insert an blank line above or below.
     * @param selectedImageDataList the selected images.
     * @return List of views for each image.
     */
    public List commitImages(List selectedImageDataList){
        // The fallback casts the last child to EditText. This relies on the view always ending
        // with an EditText, which rebuildChildren, initView and removeViewSafely keep.
        if(editState==null){
            //if not click any edittext to focus, then get the last edittext.
            EditText targetEditText = (EditText) getChildAt(getChildCount()-1);
            focusEditText(targetEditText, 0);
            editState = new EditState(this, targetEditText);
        }
        List imageItemViewList = new ArrayList();

        String textBefore = editState.getTextBefore();
        String textAfter = editState.getTextAfter();

        /*
        if the focused edittext is the last child, a tail edittext is inserted after the images
         */
        boolean isEditTextLatest = getChildCount() == editState.getIndex()+1;

        //strip the leading "\n" of the text after and the trailing one of the text before
        if(textAfter.startsWith("\n"))
            textAfter = textAfter.replaceFirst("\n", "");
        if(textBefore.endsWith("\n"))
            textBefore = textBefore.substring(0, textBefore.length()-1);

        //如果前面文档为空，删除EditText控件, 当新图片后面为空或者图片是最新的，则留下EditText
        if(textBefore.length()==0){
            // Images are inserted in reverse at one fixed index, so each earlier image pushes the
            // later ones down and the final order matches the selection. Inserting A, B, C at
            // index 2 runs C, then B, then A, and yields A, B, C. The returned list therefore
            // holds them in reverse.
            for(int i = selectedImageDataList.size()-1; i>=0; i--){
                imageItemViewList.add(addImageView(editState.getIndex(), (ImageData) selectedImageDataList.get(i)));
            }

            if(textAfter==null||textAfter.length()==0)
                removeViewSafely(editState.editText);
            else
                editState.editText.setText(textAfter);
        }else{
            editState.editText.setText(textBefore);

            // The tail EditText is inserted first. The images then go to the same index, which
            // pushes the tail below all of them.
            int insertedIndex = editState.getIndex()+1;

            //添加tailEditText
            if(textAfter!=null&&textAfter.length()>0 || isEditTextLatest){
                addEditText(insertedIndex, textAfter);
            }

            for(int i = selectedImageDataList.size()-1; i>=0; i--){
                imageItemViewList.add(addImageView(insertedIndex, (ImageData) selectedImageDataList.get(i)));
            }
        }

        if(imageItemViewList.size()>0){
            // The last list entry is the first selected image, at the top of the block. The search
            // from it finds the first EditText below it, and the scroll is posted to run 400 ms
            // later.
            EditText fileAfterLastImageItem = findEditTextAfter((ImageItemView) imageItemViewList.get(imageItemViewList.size() - 1));
            if(fileAfterLastImageItem!=null)
                fileAfterLastImageItem.postDelayed(new ScrollToFocusRunnable(this, fileAfterLastImageItem), 400);
        }

        EditText latestEditText = getLatestEditText();
        if(latestEditText.getHint()!=null)
            latestEditText.setHint(null);

        return imageItemViewList;
    }

    private ImageItemView addImageView(int index, ImageData imageData){
        if(index>getChildCount() || index<0){
            return null;
        }
        //加载ImageItemView布局
        ImageItemView imageItemView = new ImageItemView(getContext());
        imageItemView.setImage(imageData);

        imageItemView.imageView.setOnClickListener(new ImageItemClickListener(this, imageItemView));
        imageItemView.deleteButton.setOnClickListener(new ImageDeleteListener(this, imageItemView));

        addView(imageItemView, index);

        return imageItemView;
    }

    /***
     * try to focus on a editText, this will cause the soft-keyboard perform.
     * @param editText target {@link EditText} to focus
     * @param selection the position to set cursor.
     */
    private void focusEditText(EditText editText, int selection){
        if(editState!=null){
            // clearFocus also sets editState to null; editState is then rebuilt for the newly
            // focused EditText.
            clearFocus();
        }

        editText.requestFocus();

        InputMethodManager imm = (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
        editText.setSelection(selection);
        editState = new EditState(this, editText);
    }


    /**
     * set contents for this view
     * @param items list of items.
     */
    public void setContents(List items, String hintIfNoContent){
        this.items = items;
        rebuildChildren();
        /*
        create hint for editText
         */
        if(getChildCount()==1){
            // With a single child, that child is the EditText created by rebuildChildren, and the
            // hint shows only while it is empty.
            EditText editText = (EditText) getChildAt(0);
            editText.setHint(hintIfNoContent);
            editText.setHintTextColor(ResourceUtils.getColor(getContext(), R.color.app_text_light));
        }

    }

    @Override
    public void clearFocus() {
        if(editState!=null){
            editState.editText.clearFocus();
            editState = null;
        }
    }

    public String getTextContent(){
        StringBuilder content = new StringBuilder();
        if(getChildCount()>0){
            for(int i=0; i<getChildCount(); i++){
                View childView = getChildAt(i);
                if(childView instanceof EditText){
                    content.append(((EditText) childView).getText().toString());
                }else if(childView instanceof ImageItemView){
                    // Children are joined in order with no separator, and each image is written as
                    // {{url}} between the text of its neighbouring EditTexts.
                    content.append("{{").append(((ImageItemView) childView).getNetImageUrl()).append("}}");
                }
            }
        }
        return content.toString();
    }

    public List getImageViews(){
        List imageViewList = new ArrayList();
        if(getChildCount()>0){
            for(int i=0; i<getChildCount(); i++){
                View childView = getChildAt(i);
                if(childView instanceof ImageItemView){
                    imageViewList.add((ImageItemView) childView);
                }
            }
        }
        return imageViewList;
    }
    public List getLocalImageViews(){
        List imageViewList = new ArrayList();
        if(getChildCount()>0){
            for(int i=0; i<getChildCount(); i++){
                View childView = getChildAt(i);
                // Only images whose type code equals LOCAL_IMAGE's code are collected.
                if(childView instanceof ImageItemView && ((ImageItemView) childView).imageData.getType()== ImageSource.LOCAL_IMAGE.getCode()){
                    imageViewList.add((ImageItemView) childView);
                }
            }
        }
        return imageViewList;
    }

    @Override
    public boolean isFocused() {
        for(int i=0; i<getChildCount(); i++){
            View child = getChildAt(i);
            if(child.isFocused())
                return true;
        }
        return false;
    }

    private int indexOfChildView(View view){
        for(int i=0; i<getChildCount(); i++){
            if(getChildAt(i).equals(view))
                return i;
        }
        return -1;
    }

    /**
     * Number of components that currently included in this view.
     * @return number of components.
     */
    private int getSize(){
        return getChildCount();
    }

    private EditText findEditTextAfter(ImageItemView imageItemView){
        int imageItemIndex = indexOfChildView((View) imageItemView);
        for(int i=imageItemIndex; i<getChildCount(); i++){
            if(getChildAt(i) instanceof EditText){
                return (EditText) getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Remove view safely, don't let {@link EditText} at the end of parent
     *  simply remove it.
     * @param view the view to remove, from this parent.
     */
    final void removeViewSafely(View view){
        // The last EditText is never removed, which keeps the rule that the view always ends with
        // an editable field.
        if (view instanceof EditText && indexOfChildView(view) == getChildCount() - 1)
            return;
        removeView(view);
    }

    private EditText getLatestEditText(){
        // This assumes the last child is an EditText; see removeViewSafely.
        return (EditText) getChildAt(getChildCount()-1);
    }
    public void focusLatestEditText() {
        EditText latestEditText = getLatestEditText();
        focusEditText(latestEditText, latestEditText.getText().length());
    }
}
