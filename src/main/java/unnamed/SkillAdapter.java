/*
 * Shows selectable labels as CheckedTextView rows whose checked state is set from each LabelItem's
 * selected flag on bind. A tap toggles the view, writes the new state back into the item, and then
 * tells the optional skill click listener, so the list passed in holds the user's selection.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.velnotix.neighborhood.R;

import java.util.List;

public class SkillAdapter extends RecyclerView.Adapter<SkillAdapter.SkillViewHolder> {
    private List<LabelItem> skills;

    public SkillAdapter(List<LabelItem> skills) {
        this.skills = skills;
    }

    @Override
    public SkillViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item layout's root must be a CheckedTextView, since it is cast directly.
        return new SkillViewHolder((CheckedTextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_skill, parent, false));
    }

    @Override
    public void onBindViewHolder(SkillViewHolder holder, int position) {
        holder.skill = skills.get(position);
        holder.checkedView.setChecked(holder.skill.selected);
        holder.checkedView.setText(holder.skill.label);
    }

    @Override
    public int getItemCount() {
        return skills.size();
    }

    private SkillAdapter.OnSkillClickListener skillClickListener;

    public void setSkillClickListener(OnSkillClickListener skillClickListener) {
        this.skillClickListener = skillClickListener;
    }

    public interface OnSkillClickListener {
        void onSkillClick(CheckedTextView checkedView, LabelItem skill);
    }

    class SkillViewHolder extends RecyclerView.ViewHolder {
        public CheckedTextView checkedView;
        public LabelItem skill;

        public SkillViewHolder(CheckedTextView itemView) {
            super(itemView);

            checkedView = itemView;
            checkedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling first means both the item and the listener see the new checked
                    // state; the item is written only once a skill is bound, and before that the
                    // listener receives a null skill.
                    checkedView.toggle();

                    if (skill != null) {
                        skill.selected = checkedView.isChecked();
                    }

                    if (skillClickListener != null) {
                        skillClickListener.onSkillClick(checkedView, skill);
                    }
                }
            });
        }
    }
}
