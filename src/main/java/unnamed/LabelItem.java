/*
 * Gson model of a selectable label whose equality depends only on its text.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import android.text.TextUtils;

public class LabelItem {
    @SerializedName("label")
    public String label;
    @SerializedName("selected")
    public boolean selected;

    /**
     * selected is ignored, so two items with the same label are equal whatever their state;
     * hashCode agrees and gives 0 for a null label.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof LabelItem) {
            return TextUtils.equals(this.label, ((LabelItem) o).label);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.label == null ? 0 : this.label.hashCode();
    }
}
