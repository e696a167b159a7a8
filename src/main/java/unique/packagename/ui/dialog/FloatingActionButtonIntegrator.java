/*
 * Runs a speed-dial menu. Tapping the main floating action button flips an expanded flag.
 * Expanding slides the registered item buttons, each with an optional companion view, out from the
 * main button's center while fading them in; collapsing slides them back and fades them out, and
 * the main button's icon and tint are swapped each time. addSpeeddialItem registers items and
 * hides them, registerPredraw measures each item's distance to the main button once, on the next
 * draw, and setMainFab installs the toggle. So items should be added before that draw, and
 * setMainFab called before any tap. Item clicks go to the listener given to the constructor.
 */
package unique.packagename.ui.dialog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.ColorStateList;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;

public class FloatingActionButtonIntegrator {

    private static final String TRANSLATION_Y = "translationY";
    /**
     * Items in the order added. Every toggle animates all of them, and the pre-draw pass stores
     * each one's offset.
     */
    private List<FabItem> speeddialItems = new ArrayList<FabItem>();
    private View.OnClickListener listener;
    /**
     * Starts collapsed. It is flipped on each main button click before the animation is chosen, so
     * the first click expands.
     */
    private boolean mainFabExpanded = false;
    private FloatingActionButton mainFab;
    private LinearLayout mainFabLayout;

    private AlphaAnimation buttonClick = new AlphaAnimation(1f, 0.8f);
    private View view;
    private ViewGroup fabContainer;

    /**
     * Tint and icon resources for each state. The toggle reads them at every click, so a setter's
     * change shows from the next toggle on.
     */
    private int collapsedColorRes = R.color.vippie_violet;
    private int expandedColorRes = R.color.vippie_violet;
    private int collapsediconRes = R.drawable.ic_list_add;
    private int expandedIconRes = R.drawable.icon_x;

    /**
     * Both views are looked up inside the given view. A missing fab_container fails here rather
     * than at the first pre-draw or visibility call.
     */
    public FloatingActionButtonIntegrator(View view,
            View.OnClickListener onClickListener) {
        this.listener = onClickListener;
        this.view = view;

        mainFabLayout = (LinearLayout)view.findViewById(R.id.messages_new_fab_layout);
        fabContainer = (ViewGroup)view.findViewById(R.id.fab_container);

        if (fabContainer == null) {
            throw new RuntimeException("Fabs must be placed inside Relativelayout fab_container");
        }
    }

    /**
     * Adds a one-shot pre-draw listener on the container. It measures offsets only for items
     * already in the list at that draw; items added later keep an offset of 0.
     */
    public void registerPredraw() {
        fabContainer.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removing itself first keeps measuring to a single pass. If it stayed
                        // registered, it would put every item back onto the main button at each
                        // frame and undo an expansion.
                        fabContainer.getViewTreeObserver()
                                .removeOnPreDrawListener(this);
                        // Move each item onto the main fab's center so it can slide out from there
                        for (FabItem button : speeddialItems) {
                            // Distance in pixels between the item's layout center and the main
                            // layout center. For example, with the main layout at Y 800 and height
                            // 100 (center 850) and an item layout at Y 500 and height 80 (center
                            // 540), offset is 310, so the item is pushed 310 down. Heights are
                            // halved with integer division.
                            float offset = (float)mainFabLayout.getY()
                                    + mainFabLayout.getHeight() / 2
                                    - (button.layoutId.getY() + button.layoutId
                                            .getHeight() / 2);
                            button.offset = offset;
                            button.view.setTranslationY(offset);
                            // An item added without a companion view has nothing more to move.
                            if (button.companionView != null) {
                                button.companionView.setTranslationY(offset);
                            }
                        }
                        return true;
                    }
                });
    }

    /**
     * res is a view id looked up inside the constructor's view. Only this method attaches the
     * toggle listener.
     */
    public void setMainFab(int res) {
        mainFab = (FloatingActionButton)view.findViewById(res);
        setMainFabOnClickListener();
    }

    private void setMainFabOnClickListener() {
        mainFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(buttonClick);
                mainFabExpanded = !mainFabExpanded;
                if (mainFabExpanded) {
                    expandFab();
                } else {
                    collapseFab();
                }
            }
        });
    }

    /**
     * Shows the collapsed icon and tint. Each item and its companion then moves from its laid-out
     * place (translation 0) to its stored offset while fading to transparent.
     */
    private void collapseFab() {
        mainFab.setImageResource(getCollapsedIconRes());
        mainFab.setBackgroundTintList(ColorStateList.valueOf(view
                .getResources().getColor(getCollapsedColorRes())));

        AnimatorSet set = new AnimatorSet();

        List<Animator> list = new ArrayList<Animator>();
        for (FabItem button : speeddialItems) {
            list.add(createCollapseAnimator(button.view, button.offset));
            list.add(createCollapseAnimator(button.companionView,
                    button.offset));
            list.add(hideButtonsofEndAnimation(button.view));
            list.add(hideButtonsofEndAnimation(button.companionView));
        }
        // All animators run at once, each with the same duration.
        set.playTogether(list);
        set.start();
        animateFab();
    }

    public void setCollapsedColorRes(int collapsedColorRes) {
        this.collapsedColorRes = collapsedColorRes;
    }

    private int getCollapsedColorRes() {
        return this.collapsedColorRes;
    }

    public void setCollapsedIconRes(int iconRes) {
        this.collapsediconRes = iconRes;
    }

    private int getCollapsedIconRes() {
        return this.collapsediconRes;
    }

    /**
     * Mirror of collapseFab: the expanded icon and tint are shown, and each item slides from its
     * offset to 0 while fading in.
     */
    private void expandFab() {
        mainFab.setImageResource(getExpandedIconRes());
        mainFab.setBackgroundTintList(ColorStateList.valueOf(view
                .getResources().getColor(getExpandedColorRes())));

        AnimatorSet set = new AnimatorSet();

        List<Animator> list = new ArrayList<Animator>();
        for (FabItem button : speeddialItems) {
            list.add(createExpandAnimator(button.view, button.offset));
            list.add(createExpandAnimator(button.companionView, button.offset));
            list.add(showButtonsofStartAnimation(button.view));
            list.add(showButtonsofStartAnimation(button.companionView));
        }
        set.playTogether(list);
        set.start();
        animateFab();
    }

    private int getExpandedColorRes() {
        return expandedColorRes;
    }

    public void setExpandedColorRes(int expandedColorRes) {
        this.expandedColorRes = expandedColorRes;
    }

    private int getExpandedIconRes() {
        return expandedIconRes;
    }

    public void setExpandedIconRes(int expandedIconRes) {
        this.expandedIconRes = expandedIconRes;
    }

    /**
     * translationY runs from 0 to offset over the platform's config_mediumAnimTime.
     */
    private Animator createCollapseAnimator(View view, float offset) {
        return ObjectAnimator
                .ofFloat(view, TRANSLATION_Y, 0, offset)
                .setDuration(
                        this.view.getContext().getResources()
                                .getInteger(android.R.integer.config_mediumAnimTime));
    }

    private Animator createExpandAnimator(View view, float offset) {
        return ObjectAnimator
                .ofFloat(view, TRANSLATION_Y, offset, 0)
                .setDuration(
                        this.view.getContext().getResources()
                                .getInteger(android.R.integer.config_mediumAnimTime));
    }

    /**
     * Only alpha changes, from 1 to 0; the view keeps its place and visibility.
     */
    private Animator hideButtonsofEndAnimation(View view) {
        return ObjectAnimator
                .ofFloat(view, "alpha", 1, 0)
                .setDuration(
                        this.view.getContext().getResources()
                                .getInteger(android.R.integer.config_mediumAnimTime));
    }

    private Animator showButtonsofStartAnimation(View view) {
        return ObjectAnimator
                .ofFloat(view, "alpha", 0, 1)
                .setDuration(
                        this.view.getContext().getResources()
                                .getInteger(android.R.integer.config_mediumAnimTime));
    }

    /**
     * Starts the icon just set, if it is Animatable.
     */
    private void animateFab() {
        Drawable drawable = mainFab.getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable)drawable).start();
        }
    }

    /**
     * fabIdRes is the item button, viewToShow an optional companion view id, and fabLayoutRes the
     * view whose position decides the offset. The item's clicks pass its view to the constructor's
     * listener.
     */
    public void addSpeeddialItem(final int fabIdRes, int viewToShow, int fabLayoutRes) {
        View fabItemView = view.findViewById(fabIdRes);
        FabItem fabItem = new FabItem();
        fabItem.view = fabItemView;
        fabItem.layoutId = view.findViewById(fabLayoutRes);
        // A value of 0 or below means no companion, so companionView stays null.
        if (viewToShow > 0) {
            fabItem.companionView = view.findViewById(viewToShow);
        }
        hidefItemWhenCreated(fabItem);
        speeddialItems.add(fabItem);

        fabItemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                listener.onClick(view);
            }
        });
    }

    /**
     * Fades a new item and its companion to transparent, so items start hidden, which matches the
     * collapsed state.
     */
    private void hidefItemWhenCreated(FabItem button) {
        AnimatorSet set = new AnimatorSet();

        List<Animator> list = new ArrayList<Animator>();
        list.add(hideButtonsofEndAnimation(button.view));
        list.add(hideButtonsofEndAnimation(button.companionView));
        set.playTogether(list);
        set.start();
        animateFab();
    }

    public void setVisibility(int visibility) {
        fabContainer.setVisibility(visibility);
    }

    public FloatingActionButton getMainFab() {
        return mainFab;
    }

    public boolean getFabExpanden() {
        return mainFabExpanded;
    }

    /**
     * Per-item record. layoutId is the view measured for the offset, and offset stays 0 until the
     * pre-draw pass sets it.
     */
    class FabItem {
        View view;
        View companionView;
        View layoutId;
        float offset;
    }

}
