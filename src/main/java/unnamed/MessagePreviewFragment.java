/*
 * Shows one message, passed in as the Parcelable mail argument: a subject area that grows or
 * shrinks with a height animation and a turning arrow, and a WebView body. onAttach reads the
 * argument and creates a random request tag, and onCreateView builds the views and loads the body.
 * The body comes from mail.getIconPath when it is not null; otherwise it is fetched through the
 * network manager and stored back in that field. onDetach cancels whatever is still pending under
 * the tag.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;
import com.aldedor.android.view.ExpandableTextView;

public class MessagePreviewFragment extends Fragment {

    /**
     * Length in milliseconds of both the height animation and the arrow turns.
     */
    private int         animationDuration = 200;
    /**
     * False while a height animation runs; taps are ignored during that time.
     */
    private boolean     animationIdle     = true;
    private ShareItemInfo   mail;
    /**
     * A per-instance tag attached to the body request and used by onDetach to cancel it.
     */
    private String      requestTag;
    private ProgressBar progressBar;

    private void animateHeight(View target, int delta, boolean collapse)
    {
        int duration = animationDuration;
        // The animation starts from the current measured height.
        int height   = target.getMeasuredHeight();
        // A factor of 2 makes the change start slowly and speed up toward the end.
        AccelerateInterpolator interpolator = new AccelerateInterpolator(2);
        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                // The height moves by delta times the interpolated time. For example, a height of
                // 120, a delta of 60 and an interpolated time of 0.5 give 150 when growing and 90
                // when shrinking.
                if (!collapse) target.getLayoutParams().height = height + (int) (delta * interpolatedTime);
                else target.getLayoutParams().height = height - (int) (delta * interpolatedTime);
                target.requestLayout();
            }

            @Override
            public boolean willChangeBounds()
            {
                // True, because the animation changes the view's layout size rather than only how
                // it is drawn.
                return true;
            }
        };
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // Set on start and cleared on end, so onSubjectClick ignores taps made in between.
                animationIdle = false;
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                animationIdle = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        animation.setDuration(duration);
        animation.setInterpolator(interpolator);
        target.startAnimation(animation);
    }

    private void rotateArrowOpen(View v)
    {
        // Turns to 90 degrees; rotateArrowClosed turns to -90.
        v.animate().setDuration(animationDuration).rotation(90f);
    }

    private void onSubjectClick(ExpandableTextView subjectView, ImageView arrow, View subjectLayout)
    {
        // Taps during a running animation are dropped, so two animations never run on the same
        // height.
        if (!animationIdle) return;
        subjectView.toggle();
        // The absolute value makes delta positive; the direction comes from isCollapsed below.
        int delta = Math.abs(subjectView.getMeasuredHeight() - subjectView.getOriginalHeight());
        if (subjectView.isCollapsed())
        {
            // A collapsed subject shrinks the layout; the arrow turns to 90 degrees.
            animateHeight(subjectLayout, delta, true);
            rotateArrowOpen(arrow);
        }
        else
        {
            animateHeight(subjectLayout, delta, false);
            rotateArrowClosed(arrow);
        }
    }

    private void rotateArrowClosed(View v)
    {
        v.animate().setDuration(animationDuration).rotation(-90f);
    }

    private void loadBody(WebView view)
    {
        // getIconPath holds the message HTML once it has been loaded, and serves as the cache for
        // the body.
        String cached = mail.getIconPath();
        if (cached != null) view.loadData(cached, "text/html", "UTF-8");
        else
        {
            progressBar.setVisibility(View.VISIBLE);
            // The request is made with the mail label and this fragment's tag, so onDetach can
            // cancel it.
            KeepitApplication.getInstance().getNetworkManager().getMailBoxContent(new ResponseCallback()
            {
                public void onContentLoaded(String response)
                {
                    progressBar.setVisibility(View.GONE);
                    // The response is stored on the mail object, so a later loadBody for this
                    // object shows it without a new request.
                    mail.setIconPath(response);
                    view.loadData(mail.getIconPath(), "text/html", "UTF-8");
                }

                @Override
                public void onError(VolleyError error)
                {
                    // On error the progress bar is hidden and the body stays empty.
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onResponse(Object response)
                {
                    // The generic response is cast to String and handled like loaded content.
                    onContentLoaded((String) response);
                }
            }    , mail.getLabel(), requestTag);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A random number turned into a string, giving each attached instance its own tag.
        requestTag = String.valueOf(Math.random());
        // The fragment's arguments must be present and contain mail, since every view built later
        // reads from it.
        mail = getArguments().getParcelable("mail");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.preview_keepit_message_layout, container, false);
        progressBar = v.findViewById(R.id.pbContentLoading);
        ImageView indicator = v.findViewById(R.id.ivSubjectIndicator);
        ExpandableTextView subjectView = v.findViewById(R.id.tvSubject);
        // The description and the package name are shown on two lines.
        subjectView.setText(String.format("%s\n%s", mail.getDescription(), mail.getPackageName()));
        v.findViewById(R.id.clSubject).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The view passed in is the clicked subject layout itself, and it is the one whose
                // height is animated.
                onSubjectClick(subjectView, indicator, view);
            }
        });
        WebView contentView = v.findViewById(R.id.wvContent);
        WebSettings settings = contentView.getSettings();
        // The settings are applied before loadBody, so the first page loaded already uses them.
        settings.setMinimumFontSize(18);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom works, but the on-screen zoom buttons stay hidden.
        settings.setDisplayZoomControls(false);
        loadBody(contentView);
        return v;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cancels any request still pending under this instance's tag.
        KeepitApplication.getInstance().cancelPending(requestTag);
    }
}
