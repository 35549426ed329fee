package mana.telugu.best.item.songs;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.content.ActivityNotFoundException;
import android.widget.Toast;

public class AndromoAboutActivity extends AppCompatActivity {
	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		toolbar = (Toolbar)findViewById(R.id.toolbar);

		// The toolbar is only installed when the layout has one; otherwise the action bar, if any,
		// comes from the theme, which is why the next block checks for null.
		if(toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			// The title format string takes the app name as its single argument.
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		TextView versionText = (TextView)findViewById(R.id.app_version);
		if(versionText != null) {
			// Html.fromHtml lets the version format string carry markup around the version value.
			versionText.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppUtils.getAppVersion(this))));
		}

		TextView developerText = (TextView)findViewById(R.id.app_developer);
		if(developerText != null) {
			// LinkMovementMethod makes the anchor inside the HTML text respond to taps; without it
			// the link is drawn but does nothing.
			developerText.setMovementMethod(LinkMovementMethod.getInstance());
			developerText.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b><a href=\"https://play.google.com/store/apps/developer?id=Example%20Studio&hl=en\">Example Developer</a></b>")));
			developerText.setVisibility(View.VISIBLE);
		}

		TextView buildVersionText = (TextView)findViewById(R.id.build_version);
		if(buildVersionText != null) {
			buildVersionText.setText(getString(R.string.about_dialog_build_version, "5.0.5/404"));
		}

		TextView copyrightNoticeText = (TextView)findViewById(R.id.copyright);
		if(copyrightNoticeText != null) {
			copyrightNoticeText.setText(getString(R.string.about_dialog_copyright, "2018"));
		}

		View analyticsNoticeView = findViewById(R.id.analytics_notice);
		if(analyticsNoticeView != null) {
			analyticsNoticeView.setVisibility(View.GONE);
		}

		// One listener is shared by the logo and banner views below; catching
		// ActivityNotFoundException keeps the screen alive when no app can open the URL.
		View.OnClickListener openUrlClickListener = new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				try {
					LinkOpener.openUrl(v.getContext(), "https://play.google.com/store/apps/developer?id=Example%20Studio&hl=en");
				}
				catch(ActivityNotFoundException e) {
					Toast.makeText(v.getContext(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
				}
			}
		};

		View aboutSeparatorView = findViewById(R.id.about_separator);
		if (aboutSeparatorView != null) {
			aboutSeparatorView.setVisibility(View.VISIBLE);
		}

		TextView aboutText = (TextView)findViewById(R.id.about_andromo);
		if(aboutText != null) {
			// As with the developer text, the movement method must be set for the embedded link to
			// be tappable.
			aboutText.setMovementMethod(LinkMovementMethod.getInstance());
			aboutText.setText(Html.fromHtml(getString(R.string.about_dialog_andromo_blurb, "<b><a href=\"https://play.google.com/store/apps/developer?id=Example%20Studio&hl=en\">Example Studio</a></b>")));
		}
		View logoView = findViewById(R.id.andromo_logo);
		if(logoView != null) {
			logoView.setOnClickListener(openUrlClickListener);
		}
		View bannerView = findViewById(R.id.andromo_banner);
		if(bannerView != null) {
			bannerView.setOnClickListener(openUrlClickListener);
		}

		TextView customAboutTextView = (TextView) findViewById(R.id.custom_text);
		if (customAboutTextView != null) {
			customAboutTextView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow finishes this activity instead of navigating to a parent, and the event is
		// still passed on to the superclass.
		if(item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

    /**
     * onStart and onStop only call through to the superclass.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
