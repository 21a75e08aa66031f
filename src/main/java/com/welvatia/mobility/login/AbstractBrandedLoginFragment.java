/*
 * Base login screen that wraps a subclass's form in a branded layout. onCreateView inflates the
 * layout, sizes the logo wrapper, applies branding read from AppConfigManager, then adds the view
 * returned by onCreateViewContent into the content container. Branding is either the built-in SVG
 * background and logo, when the app config has neither a colour nor a logo URL, or a solid colour
 * plus a logo downloaded from the URL. A configuration change repeats the sizing and branding, but
 * only after onCreateView has set the view fields.
 */
package com.welvatia.mobility.login;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.applantation.android.svg.SVG;
import com.applantation.android.svg.SVGParseException;
import com.applantation.android.svg.SVGParser;
import com.google.common.base.Strings;
import com.welvatia.mobility.R;
import com.welvatia.mobility.networking.DownloadBitmapCommand;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.session.AppConfigManager;
import com.welvatia.mobility.util.ViewUtils;

public abstract class AbstractBrandedLoginFragment extends Fragment {

    private static final String TAG = AbstractBrandedLoginFragment.class.getSimpleName();
    private ImageView appLogo;
    private ConstraintLayout wrapper;
    private ConstraintLayout content;
    private ImageView backgroundBrandingImage;
    private ViewGroup backgroundView;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The fields are set only in onCreateView, so this guard skips a configuration change that
        // arrives before the view exists.
        if (content != null && wrapper != null) {
            scale();
            // update the view
            updateBranding();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View brandedViewContainer = inflater.inflate(R.layout.branded_login_fragment, container, false);

        appLogo = (ImageView) brandedViewContainer.findViewById(R.id.jda_logo);
        backgroundView = (ViewGroup) brandedViewContainer.findViewById(R.id.login_background);
        backgroundBrandingImage = (ImageView) brandedViewContainer.findViewById(R.id.background_branding_image);
        content = (ConstraintLayout) brandedViewContainer.findViewById(R.id.content);
        wrapper = (ConstraintLayout) brandedViewContainer.findViewById(R.id.logo_wrapper);

        // Sizing runs before branding and hides the wrapper and content until their layout is
        // measured, so the logo never shows at a stale size.
        scale();
        //update the view now
        updateBranding();

        View contentView = onCreateViewContent(inflater, container, savedInstanceState);
        // A null from the subclass adds nothing and leaves the branded frame empty.
        if(contentView != null) {
            content.addView(contentView);
        }

        return brandedViewContainer;
    }

    private void scale(){
        wrapper.setVisibility(View.INVISIBLE);
        content.setVisibility(View.INVISIBLE);
        // Root sizes are zero until the first layout pass, so sizing waits for the first global
        // layout. Each listener then removes itself so that it runs once per call to scale.
        wrapper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                wrapper.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                wrapper.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        wrapper.removeOnLayoutChangeListener(this);
                        // setLayoutParams below triggers the wrapper's next layout, and this
                        // listener then shows both views again.
                        wrapper.setVisibility(View.VISIBLE);
                        content.setVisibility(View.VISIBLE);
                    }
                });

                content.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        content.removeOnLayoutChangeListener(this);
                        int screenHeight = wrapper.getRootView().getHeight();
                        // When the content extends below the root view, the wrapper height becomes
                        // 0, which ConstraintLayout treats as match-constraints instead of the
                        // fixed computed height.
                        if(bottom > screenHeight){
                            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) wrapper.getLayoutParams();
                            lp.height = 0;
                            wrapper.setLayoutParams(lp);
                        }
                    }
                });

                // logo is a sixth of the screen width and keeps the screen's aspect ratio
                int rootWidth = wrapper.getRootView().getWidth();
                int width = rootWidth / 6;
                int height = wrapper.getRootView().getHeight();
                // For example, a 1200x1920 root gives a width of 200 and a ratio of 1.6, so the
                // height is 320. A zero root width divides by 1 instead and yields a 0x0 wrapper.
                float ratio = (float) height / ((rootWidth != 0) ? rootWidth : 1);

                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) wrapper.getLayoutParams();
                lp.width = width;
                lp.height = (int)(ratio * width);

                wrapper.setLayoutParams(lp);
            }
        });
    }

    private void updateBranding() {
        // update status bar color
        AppConfigManager.getAppConfigModel().applyBrandingToStatusBar(getActivity());

        String brandingColor = AppConfigManager.getAppConfigModel().getBrandingColor();
        String brandingLogoUrl = AppConfigManager.getAppConfigModel().getBrandingLogoUrl();
        // A colour or a logo URL alone selects the custom path. With only a URL set, the
        // background falls back to the primary colour. With only a colour set, a null URL hides
        // the logo.
        boolean useDefaultBranding = Strings.isNullOrEmpty(brandingColor) && Strings.isNullOrEmpty(brandingLogoUrl);

        if (useDefaultBranding) {
            showJdaBrandingBackground();
            showJdaLogo();
        } else {
            showBackgroundColor(brandingColor);
            showBrandingLogo(brandingLogoUrl);
        }
    }

    private void showJdaBrandingBackground() {
        backgroundBrandingImage.setVisibility(View.VISIBLE);
        // A null drawable from a parse failure clears the image rather than throwing.
        backgroundBrandingImage.setImageDrawable(getJdaBrandingImage(R.raw.login_background));
    }

    private void showBackgroundColor(String brandingColor) {
        backgroundBrandingImage.setVisibility(View.GONE);
        // The app config's colour as the other screens read it: one that is empty, missing or not
        // parsable gives the primary colour.
        int color = AppConfigManager.getAppConfigModel().getBrandingColorInt(getActivity());
        backgroundView.setBackgroundDrawable(new ColorDrawable(color));
    }

    private void showJdaLogo() {
        appLogo.setImageDrawable(getJdaBrandingImage(R.raw.login_logo));
        appLogo.setPadding(0, 0, 0, 0);
    }

    private void showBrandingLogo(String brandingLogoUrl) {
        if (brandingLogoUrl == null) {
            // hide branding image
            appLogo.setImageBitmap(null);
            appLogo.setVisibility(View.GONE);
        } else {
            // The shared HTTP client is replaced with a new instance before each logo download.
            HttpClientWrapper.setSharedClient(new HttpClientWrapper());
            DownloadBitmapCommand cmd = new DownloadBitmapCommand(brandingLogoUrl, new DownloadBitmapCommand.OnBitmapDownloadHandler() {
                @Override
                public void onBitmapDownloaded(Bitmap result) {
                    // Each callback touches appLogo directly. On failure only a warning is logged
                    // and the logo keeps whatever it showed before.
                    appLogo.setImageBitmap(result);
                    appLogo.setPadding(0, 0, 0, 0);
                }

                @Override
                public void onBitmapDownloadFailure(String failureUrl) {
                    Log.w(TAG, "Logo URL failed to load: " + failureUrl);
                }
            });
            cmd.execute();
        }
    }

    /**
     * Parses the raw SVG resource, renders it to a picture and wraps it as a bitmap drawable. A
     * parse failure is logged and returns null.
     */
    private Drawable getJdaBrandingImage(int resId) {
        BitmapDrawable drawable;
        Resources resources = getResources();
        try {
            SVG svg = SVGParser.getSVGFromResource(resources, resId);
            PictureDrawable pictureDrawable = svg.createPictureDrawable();
            drawable = ViewUtils.createBitmapDrawable(resources, pictureDrawable);
        } catch (SVGParseException ex) {
            String message = "Failed to load default JDA branding for " + resId + ".Make sure the svg file format is correct";
            Log.e(TAG, message, ex);
            drawable = null;
        }
        return drawable;
    }

    /**
     * Called once per onCreateView with the same inflater and container. The returned view is
     * placed inside the content container.
     */
    protected abstract View onCreateViewContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
}
