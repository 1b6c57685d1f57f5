/*
 * Shows a static help page. onCreate inflates the help layout and fills its WebView with a
 * right-to-left HTML string built inline. It then gives the WebView a translucent dark background
 * and passes the activity's content root to a font-replacing helper. The only state is the WebView
 * field, set once in onCreate. The steps must run in this order because each later step uses views
 * that exist only after the layout is inflated.
 */
package marathon.marathon;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.webkit.WebView;

public class HelpActivity extends AppCompatActivity {

    /**
     * Holds the WebView from the inflated layout. It stays null until onCreate has called
     * findViewById, so no code may use it before then.
     */
    WebView webHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below, because until the layout is set those
        // lookups find no views and return null.
        setContentView(R.layout.activity_help);
        webHelp = findViewById(R.id.webHelp);
        // The page is one hard-coded HTML string. A single div sets right-to-left direction,
        // justified alignment and white text, and br tags split it into sections. The white text
        // is readable only because of the dark background set below. To change the help, edit this
        // string and keep every escaped quote intact so the Java literal still compiles.
        String strHtml =
                "" +
                        "<div style=\"text-align:justify; direction:rtl;color:#FFFFFF;\">" +
                        "به رقابت آنلاین ماراتن خوش اومدید. " +
                        "<br>" +
                        "ماراتن یک رقابت صد سواله ست که هرشب راس ساعت" +
                        " 22 انجام میشه" +
                        " و به تعداد نفرات برنده مبلغ نقدی هدیه داده میشه." +
                        " شما اگر زودتر از بقیه به خط پایان ماراتن که سوال صدم هست برسید جزو برندگان ماراتن هستید." +
                        " هرروز 5 الماس( حق اشتباه) به شما داده میشه و شما میتونید سوال هایی که براتون سخت هستن" +
                        " یا اشتباه پاسخ میدید رو میتونید رد کنید." +
                        " شما در روز بیشتر از 50 الماس نمیتونید خریداری کنید. سعی کنید که قبل از شروع ماراتن الماس ذخیره داشته باشید که موقع مسابقه ماراتن گیر نکنید. وقتی در حین ماراتن الماس هاتون تموم میشه شما میتونید همون لحظه الماس خریداری کنید اما ممکنه طی خرید شما افراد زیادی از شما جلو بزنند. " +
                        "بنابراین اگر میخواید جزو برنده های ماراتن باشید سعی کنید قبل از شروع ماراتن الماسهای ذخیره داشته باشید." +
                        " <br><br>" +
                        "حداکثر زمان پرداخت جایزه 48 ساعت (دو روز کاری) می باشد. جهت پیگیری جایزه و همچنین نظرات، پیشنهادات خود را به آی دی تلگرام زیر ارسال کنید." +
                        " <br><br> " +
                        "<a style=\"color:#ffffff\" " +
                        "href=\"https://t.me/quiz_helpdesk\" " +
                        "target=\"_blank\">" +
                        "@quiz_helpdesk" +
                        "</a>" +
                        // Mainpage

                        "<br>" +
                        "صفحه اصلی" +
                        "<br><br>" +
                        "در این صفحه شما میتونید جمع کل مبلغی که قرار هست بین برنده های ماراتن امروز تقسیم بشه و تعداد برندگان ماراتن امشب و همچنین لیست برندگان ماراتن دیروز رو با اطلاعاتی نظیر نام کاربری،" +
                        " تایم رسیدن به خط پایان ماراتن و تعداد الماسهای افرادی که برنده شدن رو میتونید ببینید." +

                        "<br><br>" +

                        "بخش فایو " +
                        "<br>" +
                        "این بخش برای محک زدن شما طراحی شده. در این بخش که تایمش هرروز از 8 صبح تا 8 شب هست،" +
                        " شما اگر بتونید 30 سوال رو بصورت پشت سر هم طی 5 دقیقه پاسخ بدید برنده مبلغی خواهید شد. " +
                        "مبلغ برد شما در ساعت 8 شب مشخص میشه و کم و زیاد بودنش به تعداد برندگان فایو اون روز بستگی داره." +
                        " درصورتیکه موجودیتون به 5 هزارتومان برسه میتونید درخواست واریز بدید و مبلغ برد به حسابتون واریز بشه. " +

                        "<br><br>" +

                        "بخش پروفایل من" +
                        "<br>" +
                        "در این بخش اطلاعات کاربری شما، موجودی شما، شهر محل سکونت، تعداد پاسخهای صحیح و غلط، رتبه امروز شما و تعداد دفعات برنده شدن شما در ماراتن و همچنین شماره کارت بانکی شما جهت واریز جایزه که قابل تغییر هست وجود داره. " +
                        "شما در این صفحه هم میتونید درخواست تسویه موجودیتون رو بدید. البته درصورتیکه به مبلغ 5 هزارتومان رسیده باشه." +

                        "<br><br>" +

                        "بخش الماس" +
                        "<br>" +
                        "شاید براتون سوال باشه که در ماراتن کاربرد الماس چیه؟" +
                        " الماس در واقع حق اشتباه کردن شما در حین ماراتن هست." +
                        " یعنی شما اگر الماس داشته باشید میتونید سوالاتی که نمیتونید جواب بدید یا پاسخ اشتباه میدید رو با الماس رد کنید." +
                        " هیچ اجباری در خرید الماس وجود نداره و شما اگه همه سوالات رو با همون 5 الماس خودتون که پیش فرض هست جواب درست بدید برنده ماراتن خواهید شد." +
                        " اما درصورتیکه به کمک نیاز دارید، خرید الماس شمارو کمک میکنه که به مقصد برسید و درصورتیکه زودتر از بقیه به مقصد برسید" +
                        " شما جزو برنده های ماراتن هستید. " +
                        "توصیه ما این هست که شما الماس ذخیره قبل از ماراتن تهیه کنید که وسط بازی با کمبود الماس روبرو نشید." +
                        " حین بازی هم میشه الماس تهیه کرد اما پرداخت یک تا دو دقیقه شمارو از بقیه عقب میندازه و این به ضرر شماست." +
                        "</div>";

        // Loaded as a document of its own, not as a data URL, so the "#" of the colours does not cut
        // the text off as a fragment; the non-ASCII text is read as UTF-8.
        webHelp.loadDataWithBaseURL(null, strHtml, "text/html", "utf-8", null);
        // The colour string is in ARGB order. Alpha 0x55 is 85 of 255, so this is black at about
        // one third opacity, and whatever lies behind the WebView shows through, darkened.
        int transparent = Color.parseColor("#55000000");

        webHelp.setBackgroundColor(transparent);
        FontChangeCrawler fontChanger=new FontChangeCrawler(getAssets());
        // Runs last, after the layout and page are in place, so the helper is handed the finished
        // view tree. The cast holds because android.R.id.content names the frame that wraps the
        // activity's layout, which is a ViewGroup.
        fontChanger.replaceFonts((ViewGroup)this.findViewById(android.R.id.content));

    }
}
