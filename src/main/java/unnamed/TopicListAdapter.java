/*
 * Binds a list of Topic objects into a RecyclerView with an optional header row at position 0 and
 * a footer row always at the last position. getItemViewType derives each row's type from header
 * visibility and getItemCount, and bindItem shifts data indexes by one when the header shows.
 * Lightning-deal rows display countdowns from TopicCountdownTimer instances that callers register
 * per topic id through bindCountdown. Binding attaches a timer to the row's status TextView and
 * recycling detaches it, so a timer writes only into the view currently showing its topic. Footer
 * flags are cached and applied to the latest FooterHolder whenever one exists.
 */
package unnamed;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.velnotix.neighborhood.R;
import com.velnotix.neighborhood.ui.view.RoundedNetworkImageView;

import java.math.BigDecimal;
import java.util.List;

/**
 * 话题列表适配器：绑定话题列表项，支持可选的头部视图和带加载指示符的底部视图，
 * 限时购话题通过倒计时器显示剩余时间。
 */
public class TopicListAdapter extends RecyclerView.Adapter {

    //Constants
    private static final int VIEW_TYPE_NORMAL = 0;
    /**
     * The three type values only need to differ; getItemViewType returns one of them for every
     * position.
     */
    private static final int VIEW_TYPE_HEADER = 2;
    private static final int VIEW_TYPE_FOOTER = 1;

    /**
     * Timers keyed by topicId; once stored they are cancelled only by a replacing bindCountdown
     * call or by cancelAllCountdowns.
     */
    private SparseArray<TopicCountdownTimer> countdownTimers = new SparseArray<>();

    /**
     * Remembers the time left so a recycled row can be rebound mid-countdown and show the current
     * value at once, without waiting for the next tick.
     */
    public static class TopicCountdownTimer extends CountDownTimer {

        private Topic topic;
        private TextView timerText;
        private long remainingMillis;

        public TopicCountdownTimer(Topic topic, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.topic = topic;
            this.remainingMillis = millisInFuture;
        }

        @Override public void onTick(long millisUntilFinished) {
            // Updated even while no view is attached, so bindTextView can later show the current
            // time left.
            remainingMillis = millisUntilFinished;
            if (timerText != null) {
                timerText.setTypeface(Typeface.DEFAULT_BOLD);
                String time = CountdownFormatter.format(millisUntilFinished);
                timerText.setText(time);
            }
        }

        @Override public void onFinish() {
            remainingMillis = 0;
            if (topic != null) {
                // Sets the topic's signUpPeriod to 2, the "started" case in bindItem, so later
                // binds show the started text without needing this timer.
                topic.signUpPeriod = 2;
            }
            if (timerText != null) {
                timerText.setTypeface(Typeface.DEFAULT);
                timerText.setText(R.string.topic_lightning_deal_status_started);
                // Dropping the view means the finished timer holds no reference to a row that may
                // be reused.
                timerText = null;
            }
        }

        /**
         * Passing null detaches the timer from its row. A non-null view immediately gets the
         * formatted time left, or the started text once remainingMillis has reached 0 in onFinish.
         */
        public void bindTextView(TextView textView) {
            timerText = textView;
            if (textView != null) {
                if (remainingMillis > 0) {
                    String time = CountdownFormatter.format(remainingMillis);
                    textView.setText(time);
                } else {
                    textView.setText(R.string.topic_lightning_deal_status_started);
                }
            }
        }

    }

    private View header;
    /**
     * Only the most recently created footer holder is kept; updateFooter and setFooterLayoutRes
     * act on this one alone.
     */
    private FooterHolder footer;
    /**
     * A value of 0 means no extra layout is inflated into the footer container.
     */
    private int footerLayoutRes;
    /**
     * Cached footer state, applied by updateFooter whenever a footer holder exists.
     */
    private boolean loadingVisible, endVisible, emptyVisible;

    //Views & Data
    private List<Topic> topics;

    //Event Handles
    private OnItemClickListener itemClickListener;

    /**
     * 构建话题列表项目的适配器
     *
     * @param topics 绑定的话题列表
     */
    public TopicListAdapter(List<Topic> topics) {
        this.topics = topics;
    }

    @Override
    public TopicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TopicHolder result = null;
        Context context = parent.getContext();
        switch (viewType) {
            case VIEW_TYPE_NORMAL:
                // The normal row layout is inflated without attaching it; RecyclerView adds it to
                // the parent itself.
                result = new TopicHolder(LayoutInflater.from(context).inflate(R.layout.item_topic_list, parent, false));
                break;
            case VIEW_TYPE_FOOTER:
                footer = new FooterHolder(LayoutInflater.from(context).inflate(R.layout.item_list_foot, parent, false));
                // Applies a layout set earlier through setFooterLayoutRes to a footer created only
                // now.
                if (footerLayoutRes != 0) {
                    LayoutInflater.from(footer.footerContainer.getContext())
                            .inflate(footerLayoutRes, footer.footerContainer);
                }
                result = footer;
                break;
            case VIEW_TYPE_HEADER:
                // A view can have only one parent, so a header still attached to an earlier row is
                // detached before it is wrapped again; an empty View stands in when no header is
                // set.
                if (header == null) {
                    header = new View(context);
                } else {
                    final ViewParent parent1 = header.getParent();
                    if (parent1 instanceof ViewGroup) {
                        ((ViewGroup) parent1).removeView(header);
                    }
                }
                result = new HeaderHolder(header);
                break;
        }
        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds for every row because HeaderHolder and FooterHolder both extend
        // TopicHolder.
        bindItem((TopicHolder) holder, position);
    }

    public void bindItem(TopicHolder holder, int position) {
        // Header rows are not bound here; the header view's content belongs to whoever set it.
        switch (getItemViewType(position)) {
            case VIEW_TYPE_NORMAL:
                // With a visible header, adapter position 1 maps to topics index 0; without one,
                // positions and indexes are equal.
                int realPosition = position - (hasVisibleHeader() ? 1 : 0);
                final Topic topic = topics.get(realPosition);
                holder.topic = topic;
                Context context = holder.itemView.getContext();
                ImageLoader imageLoader = VolleyManager.getInstance(context).getImageLoader();
                // Status Tag
                switch (topic.status) {
                    case 3: // 审核中
                        holder.stateLabel.setText(R.string.topic_state_approving);
                        holder.stateLabel.setBackgroundResource(R.drawable.bg_topic_approving_tag);
                        holder.stateLabel.setVisibility(View.VISIBLE);
                        break;
                    case 4: // 已驳回
                        holder.stateLabel.setText(R.string.topic_state_rejected);
                        holder.stateLabel.setBackgroundResource(R.drawable.bg_topic_rejected_tag);
                        holder.stateLabel.setVisibility(View.VISIBLE);
                        break;
                    default:
                        holder.stateLabel.setVisibility(View.GONE);
                        break;
                }
                // Presenter
                holder.presenterName.setText(topic.nickname);
                holder.bigShopImage.setVisibility(topic.ownerMultiStore ? View.VISIBLE : View.GONE);
                // 多商户时不显示达人认证图标
                holder.expertIcon.setVisibility(topic.ownerTatsujinStatus == 3 && !topic.ownerMultiStore ? View.VISIBLE : View.GONE);
                holder.avatar.setImageUrl(topic.headPic, imageLoader);
                holder.presenterAddress.setText(topic.address);
                holder.timeText.setText(topic.updateTime);
                // Picture
                if (topic.displayType == 1) {
                    holder.pictureLayout.setVisibility(View.GONE);
                    if (topic.images != null && topic.images.length > 0) {
                        holder.banner.setVisibility(View.VISIBLE);
                        holder.banner.setImageUrl(topic.images[0], imageLoader);
                    } else {
                        holder.banner.setVisibility(View.GONE);
                    }
                } else {
                    holder.banner.setVisibility(View.GONE);
                    int quantity = topic.images == null ? 0 : topic.images.length;
                    if (quantity == 0) {
                        holder.pictureLayout.setVisibility(View.GONE);
                    } else {
                        holder.pictureLayout.setVisibility(View.VISIBLE);
                        // The grid has a fixed number of children, created in TopicHolder. Images
                        // beyond that count are not shown, and unused children get a null URL and
                        // no placeholder so they render blank. Example: 2 images in a 3-child grid
                        // fill children 0 and 1 and clear child 2.
                        int childCount = holder.pictureLayout.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            NetworkImageView child = (NetworkImageView) holder.pictureLayout.getChildAt(i);
                            if (i < quantity) {
                                child.setDefaultImageResId(R.drawable.bg_picture_placeholder);
                                child.setImageUrl(topic.images[i], imageLoader);
                            } else {
                                child.setDefaultImageResId(0);
                                child.setImageUrl(null, imageLoader);
                            }
                        }
                    }
                }
                // Title
                holder.titleText.setText(topic.title);
                // subdivisionType 3 is a lightning deal and 4 or 5 are group buys; other values
                // hide all special-offer views. Each offer case resets the status colour because a
                // reused holder may still carry the light colour from an ended offer.
                switch (topic.subdivisionType) {
                    case 3: // 限时购
                        holder.specialPriceLabel.setVisibility(View.VISIBLE);
                        holder.specialPriceLabel.setText(R.string.topic_lightning_deal_price);
                        holder.specialPrice.setVisibility(View.VISIBLE);
                        holder.originalPrice.setVisibility(View.VISIBLE);
                        holder.offerStatus.setVisibility(View.VISIBLE);
                        holder.offerStatus.setTextColor(
                                android.support.v4.content.ContextCompat.getColor(context, R.color.topic_special_offer_color));
                        holder.specialPrice.setText(topic.fee);
                        holder.originalPrice.setText(context.getString(R.string.currency_symbol, topic.originalPrice));
                        // Only status 1 relies on a registered timer, which writes the text and
                        // sets a bold typeface on each tick. The other statuses reset the typeface
                        // to default so the bold style does not carry over.
                        switch (topic.signUpPeriod) {
                            case 1: // 倒计时中
                                TopicCountdownTimer timer = countdownTimers.get(topic.topicId);
                                if (timer != null) {
                                    timer.bindTextView(holder.offerStatus);
                                }
                                break;
                            case 2: // 已开始
                                holder.offerStatus.setTypeface(Typeface.DEFAULT);
                                holder.offerStatus.setText(R.string.topic_lightning_deal_status_started);
                                break;
                            case 3: // 名额已满
                                holder.offerStatus.setTypeface(Typeface.DEFAULT);
                                holder.offerStatus.setText(R.string.topic_lightning_deal_status_full);
                                break;
                            case 4: // 活动结束
                                holder.offerStatus.setTypeface(Typeface.DEFAULT);
                                holder.offerStatus.setText(R.string.topic_lightning_deal_status_expired);
                                holder.offerStatus.setTextColor(
                                        android.support.v4.content.ContextCompat.getColor(context, R.color.app_text_light));
                                break;
                            case 5: // 等待开始
                                holder.offerStatus.setTypeface(Typeface.DEFAULT);
                                holder.offerStatus.setText(R.string.topic_lightning_deal_status_waiting);
                                break;
                        }
                        break;
                    case 4: // 拼团
                    case 5:
                        holder.specialPriceLabel.setVisibility(View.VISIBLE);
                        holder.specialPriceLabel.setText(R.string.topic_group_buying_price);
                        holder.specialPrice.setVisibility(View.VISIBLE);
                        holder.originalPrice.setVisibility(View.VISIBLE);
                        holder.offerStatus.setVisibility(View.VISIBLE);
                        holder.offerStatus.setTextColor(
                                android.support.v4.content.ContextCompat.getColor(context, R.color.topic_special_offer_color));
                        holder.offerStatus.setTypeface(Typeface.DEFAULT);
                        holder.specialPrice.setText(topic.fee);
                        holder.originalPrice.setText(context.getString(R.string.currency_symbol, topic.originalPrice));
                        switch (topic.signUpPeriod) {
                            case 1: // 正在拼团
                                holder.offerStatus.setText(context.getString(
                                        R.string.topic_group_buying_status_grouping, topic.memberCountRequirement));
                                break;
                            case 2: // 拼团结果
                                // Group buy succeeds when sign-ups reach the requirement. Example:
                                // 5 of 5 shows the grouped text, while 3 of 5 shows the grouping
                                // text again with the requirement of 5.
                                boolean isSucceeded = topic.signUpCount >= (topic.memberCountRequirement);
                                if (isSucceeded) {
                                    holder.offerStatus.setText(R.string.topic_group_buying_status_grouped);
                                } else {
                                    holder.offerStatus.setText(context.getString(
                                            R.string.topic_group_buying_status_grouping, topic.memberCountRequirement));
                                }
                                break;
                            case 3: // 名额已满
                                holder.offerStatus.setText(R.string.topic_group_buying_status_full);
                                break;
                            case 4: // 活动结束
                                holder.offerStatus.setText(R.string.topic_group_buying_status_expired);
                                holder.offerStatus.setTextColor(
                                        android.support.v4.content.ContextCompat.getColor(context, R.color.app_text_light));
                                break;
                            case 5: // 等待开始
                                holder.offerStatus.setText(R.string.topic_group_buying_status_waiting);
                                break;
                        }
                        break;
                    default:
                        holder.specialPriceLabel.setVisibility(View.GONE);
                        holder.specialPrice.setVisibility(View.GONE);
                        holder.originalPrice.setVisibility(View.GONE);
                        holder.offerStatus.setVisibility(View.GONE);
                        break;
                }
                // Brief of topic details
                if (TextUtils.isEmpty(topic.description) || topic.displayType == 1 || !TextUtils
                        .isEmpty(topic.location) || (topic.typeId == 1 && (topic.subdivisionType == 5 || topic.subdivisionType == 4 || topic.subdivisionType == 3))) {
                    holder.introText.setVisibility(View.GONE);
                } else {
                    holder.introText.setVisibility(View.VISIBLE);
                    holder.introText.setText(topic.description);
                }
                // Activity Info
                if (topic.typeId == 1) {
                    holder.activityInfo.setVisibility(View.VISIBLE);
                    try {
                        if (TextUtils.isEmpty(topic.fromTime) || TextUtils.isEmpty(topic.toTime)) {
                            holder.activityTime.setVisibility(View.GONE);
                            holder.activityFee.setVisibility(View.GONE);
                        } else {
                            holder.activityTime.setVisibility(View.VISIBLE);
                            holder.activityTime
                                    .setText(context.getString(R.string.topic_activity_time, topic.fromTime, topic.toTime));
                            // Offer types already show their price above, so the activity fee line
                            // is hidden for them.
                            if (topic.subdivisionType == 5 || topic.subdivisionType == 4 || topic.subdivisionType == 3) {
                                holder.activityFee.setVisibility(View.GONE);
                            } else {
                                holder.activityFee.setVisibility(View.VISIBLE);
                                // The fee is compared numerically, so "0" and "0.00" both display
                                // as free, as does an empty fee.
                                if (TextUtils.isEmpty(topic.fee) || BigDecimal.ZERO
                                        .compareTo(new BigDecimal(topic.fee)) == 0) {
                                    holder.activityFee.setText(R.string.fee_free);
                                } else {
                                    holder.activityFee.setText(context.getString(R.string.currency_symbol, topic.fee));
                                }
                            }
                        }
                        if (TextUtils.isEmpty(topic.location)) {
                            holder.activityLocation.setVisibility(View.GONE);
                        } else {
                            holder.activityLocation.setVisibility(View.VISIBLE);
                            holder.activityLocation.setText(topic.location);
                        }
                        // The participation label names sign-ups differently for lightning deals,
                        // group buys and plain activities; the count itself is always signUpCount.
                        switch (topic.subdivisionType) {
                            case 3:
                                holder.participationLabel.setText(R.string.topic_item_lightning_deal_participation_label);
                                break;
                            case 4:
                            case 5:
                                holder.participationLabel
                                        .setText(R.string.topic_item_group_buying_participation_label);
                                break;
                            default:
                                holder.participationLabel.setText(R.string.topic_item_participation_label);
                                break;
                        }
                        holder.participantCount.setText(String.valueOf(topic.signUpCount));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                } else {
                    holder.activityInfo.setVisibility(View.GONE);
                }
                // Category & Statistics
                holder.categoryText.setText(topic.moduleName);
                holder.commentCount.setText(String.valueOf(topic.messageCount));
                holder.readCount.setText(String.valueOf(topic.readCount));
                holder.likeCount.setText(String.valueOf(topic.likeCount));
                break;
            case VIEW_TYPE_FOOTER:
                // The footer is bound by applying the cached loading, end and empty flags.
                updateFooter();
                break;
        }
    }

    @Override public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // recycleHolder detaches the row's countdown timer so later ticks stop writing into a view
        // that may be reused for another topic.
        recycleHolder((TopicHolder) holder);
    }

    public void recycleHolder(TopicHolder holder) {
        super.onViewRecycled(holder);
        if (holder.topic != null) {
            TopicCountdownTimer timer = countdownTimers.get(holder.topic.topicId);
            if (timer != null) {
                timer.bindTextView(null);
            }
        }
    }

    @Override public int getItemCount() {
        // Count is topics plus one footer, plus one header when visible. Example: 10 topics with a
        // visible header give 12 rows.
        int size = topics == null ? 0 : topics.size();
        size++; // 底部视图
        if (hasVisibleHeader()) {
            size++;
        }
        return size;
    }

    @Override public int getItemViewType(int position) {
        // Example with a visible header and 12 rows: position 0 is the header, 1 to 10 are normal,
        // and 11 is the footer. With no header and no topics the count is 1, and position 0 is the
        // footer.
        int headerCount = 0, headerViewType = 0;
        if (hasVisibleHeader()) {
            headerCount = 1;
            headerViewType = position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_NORMAL;
        }
        if (position < headerCount) {
            return headerViewType;
        } else {
            return position >= getItemCount() - 1 ? VIEW_TYPE_FOOTER : VIEW_TYPE_NORMAL;
        }
    }

    /**
     * 设置加载指示符的可见性，仅当值变化时才更新底部视图。
     *
     * @param visible 可见性标识
     */
    public void setLoadingVisible(boolean visible) {
        // Setting the value it already holds does not touch the footer.
        if (loadingVisible != visible) {
            loadingVisible = visible;
            updateFooter();
        }
    }

    public boolean isLoadingVisible() {
        return loadingVisible;
    }

    /**
     * 列表为空时，为 true 则隐藏底部容器，否则显示底部容器；仅当值变化时才更新底部视图。
     *
     * @param visible 可见性标识
     */
    public void setEndVisible(boolean visible) {
        if (endVisible != visible) {
            endVisible = visible;
            updateFooter();
        }
    }

    /**
     * 列表不为空时，控制到底提示的显示；仅当值变化时才更新底部视图。
     *
     * @param visible 是否显示到底提示
     */
    public void setEmptyVisible(boolean visible) {
        if (visible != emptyVisible) {
            emptyVisible = visible;
            updateFooter();
        }
    }

    /**
     * 设置列表头部视图，视图变化时刷新整个列表
     *
     * @param view 头部视图
     */
    public void setHeaderView(View view) {
        if (view != header) {
            header = view;
            // A header appearing or disappearing shifts every later position, so the whole list is
            // rebound.
            notifyDataSetChanged();
        }
    }

    /**
     * 获取头部视图
     *
     * @return 头部视图
     */
    public View getHeaderView() {
        return header;
    }

    /**
     * A GONE header removes its row entirely, while an INVISIBLE one keeps an empty row. Changing
     * the header's visibility alone does not notify the adapter.
     */
    private boolean hasVisibleHeader() {
        return header != null && header.getVisibility() != View.GONE;
    }

    /**
     * 设置底部容器中填充的布局资源，为 0 时仅清空容器
     *
     * @param layoutRes 底部容器布局res
     */
    public void setFooterLayoutRes(int layoutRes) {
        // The value is stored so that a footer created later also receives it in
        // onCreateViewHolder. An existing footer is rebuilt now.
        footerLayoutRes = layoutRes;
        if (footer != null) {
            footer.footerContainer.removeAllViews();
            if (layoutRes != 0) {
                LayoutInflater.from(footer.footerContainer.getContext())
                        .inflate(layoutRes, footer.footerContainer);
            }
        }
    }

    private void updateFooter() {
        // Before the first footer holder exists there is nothing to update; the flags are applied
        // when the footer is bound.
        if (footer == null) {
            //footer is to be initialized yet
        } else {
            footer.loadingBar.setVisibility(loadingVisible ? View.VISIBLE : View.GONE);
            // For an empty list the end hint is always hidden and endVisible controls the
            // container. For a non-empty list the container is always hidden and emptyVisible
            // controls the end hint.
            if (topics.isEmpty()) {
                footer.endHint.setVisibility(View.GONE);
                footer.footerContainer.setVisibility(endVisible ? View.GONE : View.VISIBLE);
            } else {
                footer.endHint.setVisibility(emptyVisible ? View.VISIBLE : View.GONE);
                footer.footerContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any previous timer for the same topic is detached and cancelled before replacement, so it
     * cannot keep writing into a row. The new timer is stored but not started here.
     */
    public void bindCountdown(int topicId, TopicCountdownTimer timer) {
        TopicCountdownTimer oldTimer = countdownTimers.get(topicId);
        if (oldTimer != null) {
            oldTimer.bindTextView(null);
            oldTimer.cancel();
        }
        countdownTimers.put(topicId, timer);
    }

    public void cancelAllCountdowns() {
        // Each timer is detached and cancelled before the map is cleared. Afterwards rows in
        // status 1 have no timer to write their status text.
        for (int i = 0, size = countdownTimers.size(); i < size; i++) {
            TopicCountdownTimer timer = countdownTimers.valueAt(i);
            timer.bindTextView(null);
            timer.cancel();
        }
        countdownTimers.clear();
    }

    /**
     * Topic数据视图容器
     */
    class TopicHolder extends RecyclerView.ViewHolder {

        //Data
        public Topic topic;

        //Views
        public TextView stateLabel;

        //Presenter Views
        public TextView presenterName;
        public RoundedNetworkImageView avatar;
        public ImageView bigShopImage;
        public ImageView expertIcon;
        public TextView presenterAddress;
        public TextView timeText;

        //Banner
        public NetworkImageView banner;

        //Content Preview
        // Title
        public TextView titleText;

        // Special Offer
        public TextView specialPriceLabel;
        public TextView specialPrice;
        public TextView originalPrice;
        public TextView offerStatus;

        // Brief of topic details
        public TextView introText;
        public LinearLayout pictureLayout;
        //Activity Info
        public RelativeLayout activityInfo;
        public TextView activityTime, activityFee, activityLocation, participantCount, participationLabel;

        //Extra
        public TextView categoryText, commentCount, readCount, likeCount;

        /**
         * The one-argument form wires the row click and looks up all item views. Header and footer
         * holders pass false, which skips both steps.
         */
        public TopicHolder(View itemView) {
            this(itemView, true);
        }

        public TopicHolder(View itemView, boolean addClick) {
            super(itemView);
            if (addClick) {
                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override public void onClick(View v) {
                        Topic topic = TopicHolder.this.topic;
                        if (itemClickListener != null) {
                            // The reported position is the topic's index in the data list, found
                            // with indexOf, not the adapter position; it is -1 if the topic is no
                            // longer in the list.
                            itemClickListener.onItemClick(topic, topics.indexOf(topic));
                        }
                    }

                });
                stateLabel = (TextView) itemView.findViewById(R.id.tvTopicState);

                // Presenter
                presenterName = (TextView) itemView.findViewById(R.id.tvPresenter);
                avatar = (RoundedNetworkImageView) itemView.findViewById(R.id.nivAvatar);
                bigShopImage = (ImageView) itemView.findViewById(R.id.ivBigShop);
                expertIcon = (ImageView) itemView.findViewById(R.id.ivExpert);
                presenterAddress = (TextView) itemView.findViewById(R.id.tvPresenterAddress);
                Button presenterButton = (Button) itemView.findViewById(R.id.btnPresenter);
                // The presenter button may be absent from the layout. When the row has a topic,
                // the button opens that topic owner's home.
                if (presenterButton != null) {
                    presenterButton.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            if (TopicHolder.this.topic != null) {
                                NeighborHomeOpener opener = new NeighborHomeOpener();
                                opener.openNeighborHome(view.getContext(), TopicHolder.this.topic.ownerId);
                            }
                        }
                    });
                }
                timeText = (TextView) itemView.findViewById(R.id.tvTime);

                // Banner
                banner = (NetworkImageView) itemView.findViewById(R.id.nivBanner);
                if (banner != null) {
                    banner.setDefaultImageResId(R.drawable.bg_picture_placeholder);
                }

                // Title
                titleText = (TextView) itemView.findViewById(R.id.tvTopicTitle);

                // Special Offer
                specialPriceLabel = (TextView) itemView.findViewById(R.id.tvSpecialPriceLabel);
                specialPrice = (TextView) itemView.findViewById(R.id.tvSpecialPrice);
                originalPrice = (TextView) itemView.findViewById(R.id.tvOriginalPrice);
                if (originalPrice != null) {
                    // The original price is drawn struck through next to the special price.
                    originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
                offerStatus = (TextView) itemView.findViewById(R.id.tvSpecialOfferStatus);

                // Brief of topic details
                introText = (TextView) itemView.findViewById(R.id.tvTopicIntroduction);
                pictureLayout = (LinearLayout) itemView.findViewById(R.id.llTopicPicture);
                // Activity Info
                activityInfo = (RelativeLayout) itemView.findViewById(R.id.rlActivityInfo);
                activityTime = (TextView) itemView.findViewById(R.id.tvActivityTime);
                activityFee = (TextView) itemView.findViewById(R.id.tvActivityFee);
                activityLocation = (TextView) itemView.findViewById(R.id.tvActivityLocation);
                participantCount = (TextView) itemView.findViewById(R.id.tvParticipantQuantity);
                participationLabel = (TextView) itemView.findViewById(R.id.tvParticipationLabel);

                // Extra
                categoryText = (TextView) itemView.findViewById(R.id.tvCategory);
                commentCount = (TextView) itemView.findViewById(R.id.tvCommentQuantity);
                readCount = (TextView) itemView.findViewById(R.id.tvReadQuantity);
                likeCount = (TextView) itemView.findViewById(R.id.tvLikeQuantity);

                if (pictureLayout != null) {
                    Context context = itemView.getContext();
                    // The number of preview slots comes from an integer resource. Each child has
                    // zero width and weight 1, so the slots share the row equally, and onMeasure
                    // sets the height to the measured width to make square tiles.
                    int maxQuantity = context.getResources().getInteger(R.integer.topic_preview_max_picture_quantity);
                    // 等宽排列，高度与宽度相同的正方形图片
                    for (int i = 0; i < maxQuantity; i++) {
                        NetworkImageView child = new NetworkImageView(context) {

                            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                                int width = getMeasuredWidth();
                                setMeasuredDimension(width, width);
                            }

                        };
                        child.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        pictureLayout.addView(child, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    }
                }
            }
        }

    }

    class HeaderHolder extends TopicHolder {

        public HeaderHolder(View itemView) {
            // Wraps the shared header view without a click handler or item view lookups.
            super(itemView, false);
        }

    }

    class FooterHolder extends TopicHolder {

        public ProgressBar loadingBar;
        public TextView endHint;
        public FrameLayout footerContainer;

        public FooterHolder(View itemView) {
            // The footer skips the item setup and looks up only its loading bar, end hint and
            // extra-layout container.
            super(itemView, false);
            loadingBar = (ProgressBar) itemView.findViewById(R.id.pbLoading);
            endHint = (TextView) itemView.findViewById(R.id.tvReachEndHint);
            footerContainer = (FrameLayout) itemView.findViewById(R.id.flContainer);
        }

    }

    /**
     * 列表数据项点击事件回调接口
     */
    public interface OnItemClickListener {

        /**
         * 回调项目点击事件
         *
         * @param item     点击的数据项目
         * @param position 点击的项目在数据列表中的索引
         */
        void onItemClick(Topic item, int position);

    }

    /**
     * 设置项目点击事件监听器
     *
     * @param listener 项目点击事件监听器
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        // The listener is read at click time, so replacing it affects rows that are already bound.
        itemClickListener = listener;
    }

}
