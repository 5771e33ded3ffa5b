/*
 * Feeds the suggested-people RecyclerView straight from its SuggestedFollowersFragment. Each of
 * the fragment's links fills one row, and while its hasMore is true one footer row follows them.
 * Rows have two view types, 0 for users and 1 for the footer, chosen by position alone. Each user
 * row shows a FeedSectionLink's name, verification type, description and avatar, plus a follow
 * button for the matching section. Tapping the row opens that section, and both the tap and the
 * button carry the sourceTag the fragment chose.
 */
package flipboard.gui.section;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import flipboard.app.R;
import core.util.ViewUtils;
import flipboard.gui.FollowButton;
import flipboard.gui.UsernameTextView;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.util.ImageLoader;

class UserListAdapter extends RecyclerView.Adapter{
    private SuggestedFollowersFragment sectionFragment;
    private String sourceTag;

    public UserListAdapter(SuggestedFollowersFragment sectionFragment, String sourceTag) {
        this.sectionFragment = sectionFragment;
        this.sourceTag = sourceTag;
    }

    /**
     * Returns null for positions past the links, such as the footer position.
     */
    private FeedSectionLink getLinkAt(int index) {
        return index < sectionFragment.links.size() ? sectionFragment.links.get(index) : null;
    }

    /**
     * Example: 20 links with hasMore true give 21 rows, the last being the footer. With hasMore
     * false they give 20.
     */
    @Override
    public int getItemCount() {
        int size = sectionFragment.links.size();
        if (sectionFragment.hasMore) {
            size++;
        }
        return size;
    }

    /**
     * Any position at or past the end of links is the footer type.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < sectionFragment.links.size()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer rows have nothing to bind.
        if (holder.getItemViewType() == 0) {
            FeedSectionLink link = getLinkAt(position);
            ((UserViewHolder)holder).bind(link);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(sectionFragment.getContext());
        switch (viewType) {
            case 0: {
                View view = inflater.inflate(R.layout.user_view_holder_v2, parent, false);
                holder = new UserViewHolder(view);
                break;
            }
            case 1: {
                View view = inflater.inflate(R.layout.legacy_footer_view_holder, parent, false);
                holder = new FooterViewHolder(view);
                break;
            }
        }
        return holder;
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the item id.
        return position;
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    class UserViewHolder extends RecyclerView.ViewHolder {
        FeedSectionLink link;

        UsernameTextView nameView;
        TextView descriptionView;
        ImageView avatarView;
        FollowButton followButton;

        public UserViewHolder(final View itemView) {
            super(itemView);
            nameView = (UsernameTextView) itemView.findViewById(R.id.user_name);
            descriptionView = (TextView) itemView.findViewById(R.id.user_description);
            avatarView = (ImageView) itemView.findViewById(R.id.user_avatar);
            followButton = (FollowButton) itemView.findViewById(R.id.follow_button);
            followButton.setInverted(false);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // link is null until bind runs, and taps before then are ignored.
                    if (link != null) {
                        SectionNavigator.fromSectionLink(link).open(itemView.getContext(), sourceTag);
                    }
                }
            });
        }

        void bind(FeedSectionLink sectionLink) {
            link = sectionLink;
            nameView.setText(link.title);
            nameView.setVerifiedType(link.verifiedType);

            ViewUtils.setText(descriptionView, link.description);

            ImageLoader.with(avatarView.getContext())
                    .placeholder(R.drawable.placeholder_avatar_article)
                    .load(link.image)
                    .into(avatarView);

            // The follow button works on the user's section for this link and carries the same
            // sourceTag as the row's tap navigation.
            followButton.setSection(FlipboardManager.getInstance().getUser().getSectionForLink(link));
            followButton.setFrom(sourceTag);
        }
    }
}
