/*
 * Shows the app's fixed terms text in a WebView. onCreate inflates the layout, finds the WebView,
 * loads inline HTML into it, gives it a translucent dark background, then passes the whole content
 * tree and the asset manager to FontChangeCrawler. The steps must run in this order, since the
 * views exist only after setContentView.
 */
package marathon.marathon;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Holds no state beyond the WebView; the HTML is loaded again from the string on every onCreate,
 * including when a configuration change recreates the activity.
 */
public class TermsActivity extends AppCompatActivity {

    /**
     * Set once in onCreate and null before it runs.
     */
    WebView webTerms;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        // Must follow setContentView, because before inflation the lookup finds no view and
        // returns null.
        webTerms=findViewById(R.id.webTerms);
        // The terms are inline Persian HTML. The div sets right-to-left direction and justified
        // alignment, and its white text depends on the dark background set below. It is loaded as
        // a document of its own, not as a data URL, so the "#" of the colour does not cut the text
        // off as a fragment; the non-ASCII text is read as UTF-8.
        webTerms.loadDataWithBaseURL(null, "<div style=\"text-align:justify; direction:rtl;color:#FFFFFF;\">بسمه تعالی" +
                " برنامه ماراتن یک مسابقه ی عمومی " +
                "است که هدف آن علاوه بر ایجاد سرگرمی و افزایش معلومات کاربران، بهره مندسازی" +
                " آنها از جوایزی است که مابه ازایی اندک در برابر زمان ارزشمند آنها باشد." +
                "<br> سعی شده تا حد امکان،بخت و اقبال دخالت زیادی در برنده شدن کاربران نداشته " +
                "باشد و معلومات بیشتر،امکان پیروزی را بالاتر می برد." +
                "<br> استفاده از این برنامه کاملا رایگان است و سوالات طوری طراحی شده" +
                " که امکان برنده شدن برای همه وجود داشته باشد. با اینحال حق عبور از سوالات با درنظر گرفتن الماس وجود دارد." +
                "هرروز5الماس هدیه رایگان ما به کاربران است ولی امکان خرید بسته های الماس پیش بینی شده است." +
                "<br><br>به منظور دریافت جوایز،برنامه ماراتن تنها وتنها یک شماره کارت 16رقمی را مطالبه میکند" +
                " و برای واریز وجه،همین اطلاعات کافی است.<br>توصیه می شود اطلاعات خواسته شده در بستر برنامه ماراتن ،اطلاعات بصورت واقعی و بادقت ثبت شود. در غیر اینصورت،" +
                "کاربر،امکان اطلاع رسانی بهنگام به خود درموارد لزوم و  واریز وجوه جایزه را به حساب خود،از خود سلب می نماید و مدیریت ماراتن،هیچ مسئولیتی در قبال اطلاعات ناصحیح نخواهد داشت." +
                " و جایزه ای را که نام اعلامی فرد برنده بانام دارنده کارت مطابقت نداشته باشد را کان لم یکن تلقی مینماید." +
                "<br>همچنین چنانچه مبلغ جایزه کمتر از 5هزار تومان باشد،امکان واریز آن موقتا وجود ندارد. زمانیکه موجودی حساب کاربری هر فرد بیشتر از 5هزار تومان شد،کاربر میتواند تقاضای واریز وجه نماید." +
                "<br>وجوه در اولین فرصت و حداکثر ظرف48ساعت (در مواقع عادی) به حساب اعلامی هر کاربر در صورتیکه اطلاعات دارنده کارت و دارنده ی کاربری ماراتن تناقضی نداشته باشد واریز می شود." +
                "بدیهی است هزینه ی انتقال وجه جایزه از حساب کاربر کسر خواهد شد." +
                "<br>ازآنجا که فعلا حساب برنامه ماراتن بر بستر بانک قرض الحسنه رسالت است، توصیه می شود  کاربران نسبت به معرفی کارت بانکی رسالت اقدام نمایند تا هزینه ی انتقال وجوه،مشمول آنها نشود." +
                "<br>مدیریت ماراتن هرگونه " +
                " حق دخل و تصرف درتعیین میزان جوایز  و تغییر قوانین حاکم بر برنامه ماراتن را برای خود محفوظ میداند." +
                "<br>مسئولیت کندبودن برنامه در بستراینترنتی نسل قدیم با خود کاربر است.لذا توصیه می شود از فناوری اینترنت نسل4استفاده شود." +
                "<br><br><br>برنامه ماراتن در قبال اختلالات و ایراداتی که ناشی از خود برنامه نباشد(مانند قطع شدن سراسری برق یا اینترنت و...)" +
                "هیچگونه مسئولیتی ندارد.<br>میزان الماسهای موجود و باقیمانده،در پایان روز،به همان پیش فرض 5الماس بازمیگردد.حتی اگر هیچ استفاده ای از الماسها نشده باشد." +
                "</div>","text/html", "utf-8", null);
        // The colour is ARGB: alpha 0x55 (85 of 255, about one third opaque) over black, so the
        // activity behind shows through while the white text stays readable.
        webTerms.setBackgroundColor(Color.parseColor("#55000000"));
        // android.R.id.content is the root that holds the inflated layout, so this call reaches
        // every view, the WebView included, and only works once setContentView has run.
        new FontChangeCrawler(getAssets()).replaceFonts((ViewGroup) this.findViewById(android.R.id.content));
    }
}
