/*
 * Shows one Channel in a ConstraintLayout tile, either as video on a TextureView or as an
 * icon-and-title panel, with optional loading and selection-border overlays. Construction inflates
 * the layout, looks up the child views, applies the colors and hides every overlay. setChannel
 * then sets the text and icon, lays out the panel for the mode, and chooses whether the video or
 * the panel is visible. setSelected and setColors feed the same two colors into icon tint, panel
 * background, text and border, so the colors swap roles when selection changes. The two rendering
 * flags are only stored and returned here, for outside code that drives the TextureView.
 */
package com.braderel.playerlib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.braderel.coreplayer.Channel;

public class ThumbnailView extends ConstraintLayout {

    private static final String LOG_TAG = ThumbnailView.class.getSimpleName();

    /**
     * Name stem for the dot drawables: getDotLayers appends 1 to 4 and resolves each name as a
     * field of R.drawable by reflection.
     */
    private static String dotDrawablePrefixId = "live_";

    /**
     * Resolved by name through reflection in getLiveLayer; a name with no matching R.drawable
     * field yields a null layer.
     */
    private static String liveDrawableId = "live_on_1";
    /**
     * Static cache shared by every instance and filled once by getDotLayers, so all thumbnails
     * reuse the same four unmutated dot drawables.
     */
    private static Drawable[] dotLayers;

    private TextureView textureView;
    private ConstraintLayout channelInfosView;
    private TextView channelTextView;
    private ImageView channelImageView;
    private ConstraintLayout loadingView;
    private ProgressBar loadingProgressBar;

    private ConstraintLayout borderView;

    private Channel channel;
    private ThumbnailMode thumbnailMode;

    /**
     * Computed in setupChannel; the two rendering flags are only stored and returned by this
     * class.
     */
    private boolean isRenderingEnabled = false;
    private boolean isRenderingCreated = false;
    private boolean isSelected = false;

    private int primaryColor;
    private int secondaryColor;
    /**
     * Icon used by the non-layered branch of setChanneImage; starts as the camera icon and is kept
     * between channels unless setupChannel replaces it.
     */
    private int drawableId = R.drawable.camera;
    /**
     * Last layered icon built by setChanneImage, replaced on every layered redraw.
     */
    LayerDrawable layerDrawable;

    /**
     * Video shows the TextureView; either Infos mode shows the icon and title panel, stacked or
     * side by side.
     */
    public enum ThumbnailMode { Video, InfosHorizontal, InfosVertical }

    /**
     * XML constructors pass the still-unset color fields, so both colors start as 0, and
     * thumbnailMode stays null, so setChannel keeps the inflated constraints and shows the info
     * panel.
     */
    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(primaryColor, secondaryColor);
    }

    public ThumbnailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(primaryColor, secondaryColor);
    }

    public ThumbnailView(Context context, ThumbnailMode mode, int primaryColor, int secondaryColor) {
        super(context);
        thumbnailMode = mode;
        initView(primaryColor, secondaryColor);
    }

    private void initView(int primaryColor, int secondaryColor) {
        // The child lookups below rely on this inflate having added the layout into this view
        // first; setId then gives each tile a distinct id at runtime.
        inflate(getContext(), R.layout.thumbnail_view, this);
        setId(ViewCompat.generateViewId());

        textureView = findViewById(R.id.textureView);

        channelInfosView = findViewById(R.id.channelInfosView);
        channelTextView = findViewById(R.id.channelTextView);
        channelImageView = findViewById(R.id.channelImageView);
        loadingView = findViewById(R.id.loadingView);
        loadingProgressBar = findViewById(R.id.loadingProgressBar);
        borderView = findViewById(R.id.borderView);

        // setColors uses loadingProgressBar, so it must run after the lookups above.
        setColors(primaryColor, secondaryColor);
        setupUI();
    }

    public final TextureView getTextureView() {
        return textureView;
    }

    /**
     * Stores the colors and tints the progress bar with the secondary one.
     */
    public void setColors(int primaryColor, int secondaryColor) {
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
        // SRC_IN replaces the spinner's own color with secondaryColor while keeping its shape.
        loadingProgressBar.getIndeterminateDrawable().setColorFilter(new PorterDuffColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN));
    }

    private void setupUI() {
        textureView.setWillNotDraw(false);

        // All overlays start hidden; setChannel, setLoading and setSelected reveal the ones
        // needed.
        channelInfosView.setVisibility(GONE);
        loadingView.setVisibility(GONE);
        borderView.setVisibility(GONE);
    }

    /**
     * Selected icons take secondaryColor, unselected take primaryColor. The drawable is mutated
     * first, so thumbnails sharing an icon keep their own tint.
     */
    private Drawable adaptColor(Drawable drawable) {
        int tintColor = this.secondaryColor;
        if (!isSelected) {
            tintColor = primaryColor;
        }
        if (drawable != null) {
            DrawableCompat.setTint(drawable.mutate(), tintColor);
        }
        return drawable;
    }

    /**
     * Only the mode constructor sets thumbnailMode; a view inflated from XML has none, and keeps
     * its constraints.
     */
    private void updateThumbnailViewConstraint(ThumbnailMode mode) {
        if (mode == null)
            return;
        ConstraintSet constraintSet = new ConstraintSet();
        // Cloning copies the panel's current constraints, so only the connections set below change
        // when the set is applied back.
        constraintSet.clone(channelInfosView);
        // Gap, in pixels, between the icon and the title in the horizontal layout.
        int marge = 10;
        switch (mode) {
            case InfosVertical:
                // The image's bottom is tied to the guideline with a margin of minus half this
                // height, and the title's top to the guideline, stacking the icon above centered
                // text.
                int imgHeight = (int) (this.getResources().getDimension(R.dimen.thumbnail_img_height));

                // vertical
                constraintSet.connect(R.id.channelImageView, ConstraintSet.BOTTOM, R.id.guideline, ConstraintSet.TOP, -imgHeight / 2);
                constraintSet.connect(R.id.channelTextView , ConstraintSet.TOP,    R.id.guideline, ConstraintSet.BOTTOM, 0);

                // horizontal
                constraintSet.connect(R.id.channelImageView, ConstraintSet.RIGHT, R.id.channelInfosView, ConstraintSet.RIGHT);
                constraintSet.connect(R.id.channelTextView ,  ConstraintSet.LEFT, R.id.channelInfosView, ConstraintSet.LEFT);
                constraintSet.connect(R.id.channelTextView ,  ConstraintSet.LEFT, R.id.channelInfosView, ConstraintSet.LEFT);

                channelTextView.setGravity(Gravity.CENTER_HORIZONTAL);

                constraintSet.applyTo(channelInfosView);
                break;
            case InfosHorizontal:

                // Icon and title are tied to the panel's bottom and top edges, and the title's
                // left edge follows the icon's right edge with the gap set above.
                constraintSet.connect(R.id.channelImageView, ConstraintSet.BOTTOM, R.id.channelInfosView, ConstraintSet.BOTTOM);
                constraintSet.connect(R.id.channelTextView, ConstraintSet.TOP, R.id.channelInfosView, ConstraintSet.TOP);

                // horizontal
                constraintSet.connect(R.id.channelTextView, ConstraintSet.LEFT, R.id.channelImageView, ConstraintSet.RIGHT, marge);

                // gravity
                channelTextView.setGravity(Gravity.START);

                // A 0.5 bias centers the title between its vertical constraints.
                constraintSet.setVerticalBias(R.id.channelTextView, 0.5f);
                channelTextView.setGravity(Gravity.CENTER_VERTICAL);

                constraintSet.applyTo(channelInfosView);
                break;
        }
    }

    /**
     * Returns the shared cache if it exists; otherwise loads live_1 to live_4 into slots 0 to 3
     * and caches them. A missing or inaccessible field only prints the trace and leaves that slot
     * null, and the array is cached anyway.
     */
    private static Drawable[] getDotLayers(Context context) {
        Drawable[] drawableLayers = new Drawable[4];
        for (int i = 0; i < 4 && dotLayers == null; i++) {
            // i is already below 4, so the modulo leaves it unchanged and the suffix runs from 1
            // to 4.
            int resourceindex = (i % 4) + 1;
            String dotDrawableId = dotDrawablePrefixId + resourceindex;

            Resources resources = context.getResources();
            try {
                int dotResourceId = R.drawable.class.getField(dotDrawableId).getInt(null);
                Drawable drawable = ResourcesCompat.getDrawable(resources, dotResourceId, null);
                drawableLayers[i] = drawable;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
        // Only the first build is stored; later calls return it without any reflection.
        if (dotLayers == null)
            dotLayers = drawableLayers;

        return dotLayers;
    }

    /**
     * Wraps and mutates before tinting white, so the tint stays on this copy and not on other
     * users of the drawable; null in gives null out.
     */
    private Drawable tintDrawable(Drawable drawableOriginal) {
        Drawable drawable = null;
        if (drawableOriginal != null) {
            drawable = DrawableCompat.wrap(drawableOriginal);
            drawable = drawable.mutate();
            DrawableCompat.setTint(drawable, ContextCompat.getColor(this.getContext(), R.color.white));
        }
        return drawable;
    }

    /**
     * Returns null after printing the trace when the name has no readable R.drawable field;
     * adaptColor accepts that null.
     */
    private Drawable getLiveLayer() {
        try {
            int liveResourceId = R.drawable.class.getField(liveDrawableId).getInt(null);
            return ResourcesCompat.getDrawable(getResources(), liveResourceId, null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void setupChannel() {
        // Only a Video-type channel that is not NotPurchased is marked for rendering; File
        // channels and unpurchased ones never are.
        isRenderingEnabled = (channel.getType() == Channel.Type.Video)
                && channel.getStatus() != Channel.Status.NotPurchased;

        channelTextView.setText(channel.getTitle());

        // drawableId is changed before setChanneImage runs, so the channel's icon shows at once.
        // Otherwise the previous value is kept.
        if (channel.getStatus() == Channel.Status.NotPurchased) {
            drawableId = R.drawable.camera;
        } else if (channel.getType() == Channel.Type.File) {
            drawableId = R.drawable.icon_file;
        }

        setChanneImage(channel);

        updateThumbnailViewConstraint(this.thumbnailMode);

        // A null mode is not Video, so tiles inflated from XML show the panel and hide the video.
        channelInfosView.setVisibility(this.thumbnailMode != ThumbnailMode.Video ? VISIBLE : GONE);
        textureView.setVisibility(this.thumbnailMode == ThumbnailMode.Video ? VISIBLE : GONE);
    }

    private void setChanneImage(Channel channel) {
        if (isVogoscopeFlavor()) {
            Drawable[] drawableLayers = new Drawable[2];
            // Channel ids are read as 1-based and cycled over four dots: id 1 gives dot 0, id 4
            // gives dot 3, id 6 gives dot 1.
            int dotIndex = (channel.getId() - 1) % 4;

            dotLayers = getDotLayers(this.getContext());

            // The bottom layer is the live badge tinted for the selection state; the top layer is
            // the untinted shared dot.
            drawableLayers[0] = adaptColor(getLiveLayer());
            drawableLayers[1] = dotLayers[dotIndex];
            layerDrawable = new LayerDrawable(drawableLayers);
            channelImageView.setImageDrawable(layerDrawable);
        } else {
            // Each call loads the drawable for drawableId, which adaptColor then mutates and
            // tints.
            Drawable drawable = ContextCompat.getDrawable(this.getContext(), drawableId);
            channelImageView.setImageDrawable(adaptColor(drawable));
        }
    }

    public Channel getChannel() {
        return channel;
    }

    /**
     * Replaces the channel and rebuilds title, icon, layout and visibility; the icon tint follows
     * the current selection, but panel background and text colors change only through setSelected
     * or setThumbnailColors.
     */
    public void setChannel(final Channel channel) {
        this.channel = channel;
        setupChannel();
    }

    public boolean isRenderingEnabled() {
        return isRenderingEnabled;
    }

    public boolean isRenderingCreated() {
        return isRenderingCreated;
    }

    public void setRenderingCreated(boolean renderingCreated) {
        isRenderingCreated = renderingCreated;
    }

    /**
     * In Video mode only the border reflects selection; in any other mode, null included, the
     * border stays hidden and the icon, background and text are recolored. Selected panels get a
     * primaryColor background with secondaryColor text, unselected panels the reverse, and the
     * icon tint matches the text.
     */
    public void setThumbnailColors() {
        boolean displayBorder = false;
        if (this.thumbnailMode == ThumbnailMode.Video) {
            displayBorder = this.isSelected;
        } else {
            // Redraws the icon so adaptColor picks up the new selection state.
            setChanneImage(this.channel);

            if (isVogoscopeFlavor()) {
                channelInfosView.setBackgroundColor(this.getResources().getColor(R.color.blackoverlay));
            } else {
                channelInfosView.setBackgroundColor(this.isSelected ? primaryColor : secondaryColor);
            }
            channelTextView.setTextColor(this.isSelected ? secondaryColor : primaryColor);
        }
        borderView.setVisibility(displayBorder ? VISIBLE : GONE);
    }

    @Override
    public void setSelected(boolean selected) {
        // Stored before recoloring because adaptColor and setThumbnailColors read this field.
        isSelected = selected;
        setThumbnailColors();
    }

    public void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? VISIBLE : GONE);
    }

    /**
     * Always false here, so the layered live-dot icon and the black overlay branches run only in a
     * subclass that overrides this.
     */
    public boolean isVogoscopeFlavor() {
        return false;
    }
}
