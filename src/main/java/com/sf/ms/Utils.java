/*
 * Static helpers that the app's screens share: alert dialogs, navigation intents to the profile
 * list and main screens, a short vibration, a sound gated by a stored preference, blink animations
 * for text and views, and creation of the notification channels. It also opens an installed camera
 * viewer chosen by number, or its store page, parses date strings, counts calendar days to a due
 * date, opens web pages, and holds status constants. The class keeps no state, and every helper
 * uses the Context the caller passes in.
 */
package com.sf.ms;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * Title and message are string resource ids; the single button just closes the dialog.
     */
    static void alert(Context con, int titulo, int mensaje){
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(con, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(con);
        }
        builder.setTitle(titulo)
                .setMessage(mensaje)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * The dialog cannot be cancelled with back or an outside tap, so the user must press the
     * button, and only destino 1 then does anything further.
     */
    static void alertaString(Context con, String titulo, String mensaje, int destino){
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(con, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(con);
        }
        builder.setTitle(titulo)
                .setMessage(mensaje)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // destino 1 vuelve a la lista de perfiles
                        if (destino == 1) {
                            Utils.gotoProfileList(con);
                        }
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }


    /**
     * Integer.parseInt for a value read from the database. A missing or non-numeric value gives
     * -1, which no setting uses, so the control that shows it is left as it is.
     */
    static int toInt(String value){
        // Integer.parseInt does not trim and rejects values outside int range, so " 5" and
        // "99999999999" both give -1, while "42" gives 42 and "-3" gives -3.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Passes an empty id, so the profile list receives the "openDeviceID" extra with no device to
     * open.
     */
    static void gotoProfileList(Context con){
        gotoProfileList(con, "");
    }

    static void gotoProfileList(Context con, String deviceID){
        Intent i = new Intent(con, ProfileListActivity.class);
        i.putExtra("openDeviceID", deviceID);
        con.startActivity(i);
    }

    static void gotoMain(Context con, String deviceID, Boolean modoProgramacion, String modeloEquipo){
        Intent i = new Intent(con, MainActivity.class);
        // The device id travels under the key "profileName", which the receiving activity must use
        // to read it.
        i.putExtra("profileName", deviceID);
        i.putExtra("modoProgramacion", modoProgramacion);
        i.putExtra("modeloEquipo", modeloEquipo);
        con.startActivity(i);
    }


    static void performHapticFeedback(Context con) {
        // Vibrates for 100 milliseconds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((Vibrator) con.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(100, 10));
        } else {
            //deprecated in API 26
            ((Vibrator) con.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
        }
    }

    static void playSound(Context con, int id){

        Boolean preferenciaSonido;
        // Sound plays only when the "speechApp" flag in the "Preferencias" file is true; a missing
        // flag counts as false.
        preferenciaSonido   = con.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getBoolean("speechApp", false);

        if (preferenciaSonido){
            // Each call makes its own player, and the completion listener releases it, so
            // overlapping calls do not share state.
            MediaPlayer player = MediaPlayer.create(con, id);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        }
    }

    //parpadeamos un texto
    static void blinkTextStart(final TextView text, final CharSequence texto, final int rep) {
        // ArgbEvaluator blends each colour channel on its own; plain int interpolation between the
        // two colours would pass through unrelated colours.
        ObjectAnimator anim = ObjectAnimator.ofInt(text, "textColor", Color.WHITE, Color.RED, Color.WHITE);
        anim.setDuration(1000);
        anim.setEvaluator(new ArgbEvaluator());
        // The repeat count adds cycles to the first one, so rep 2 gives three one-second blinks,
        // about 3 s in all.
        anim.setRepeatCount(rep);
        // The text is set before start so the new content is what blinks.
        text.setText(texto);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // al terminar deja el texto en rojo
                text.setTextColor(Color.RED);
            }
        });
        anim.start();
    }

    //parpadeamos una imagen,
    static void blinkImageStart(final View view, int rep) {
        // With the default restart mode each cycle fades from 1.0 to 0.2 and then jumps back, so
        // rep 3 gives four one-second fades.
        final ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.2f);
        anim.setDuration(1000);
        anim.setRepeatCount(rep);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // al terminar restaura la opacidad
                view.setAlpha(1f);
            }
        });
        anim.start();
    }

    /**
     * Creates five channels in turn (alarm, info, arm/disarm, silent, news), each behind its own
     * API 26 check, and does nothing on older versions.
     */
    static void notificationChannelCreate(Context con){
        // Crea el canal para las notificaciones de Alarma
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = con.getString(R.string.channel_name_alarmas);
            String description = con.getString(R.string.channel_description_alarmas);
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(con.getString(R.string.channel_id_alarmas), name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setSound(Uri.parse("android.resource://" + con.getPackageName() + "/" + R.raw.alarma), attributes);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = con.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // Crea el canal para las notificaciones de Informacion
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = con.getString(R.string.channel_name_info);
            String description = con.getString(R.string.channel_description_info);
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(con.getString(R.string.channel_id_info), name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setSound(Uri.parse("android.resource://" + con.getPackageName() + "/" + R.raw.info), attributes);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = con.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // Crea el canal para las notificaciones de Armado/Desarmado
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = con.getString(R.string.channel_name_arm_disarm);
            String description = con.getString(R.string.channel_description_arm_disarm);
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(con.getString(R.string.channel_id_arm_disarm), name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(true);
            // The arm/disarm and news channels use the same raw sound.
            channel.setSound(Uri.parse("android.resource://" + con.getPackageName() + "/" + R.raw.central_dominas), attributes);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = con.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // Crea el canal para las notificaciones SILENCIOSAS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = con.getString(R.string.channel_name_silencioso);
            String description = con.getString(R.string.channel_description_silencioso);
            // The silent channel gets low importance and no sound, light or vibration settings,
            // unlike the other four.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(con.getString(R.string.channel_id_silencioso), name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = con.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // Crea el canal para las notificaciones de Noticias
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = con.getString(R.string.channel_name_noticias);
            String description = con.getString(R.string.channel_description_noticias);
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(con.getString(R.string.channel_id_noticias), name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setSound(Uri.parse("android.resource://" + con.getPackageName() + "/" + R.raw.central_dominas), attributes);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = con.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

    }

    /**
     * Vibrates first, then maps app numbers 1 to 11 to a package id; any other number leaves the
     * id empty, so only the vibration happens.
     */
    static void abrirCamaras(Context con, int app){
        performHapticFeedback(con);

        String appPackageID = "";

        switch (app){
            case 1:
                appPackageID = "com.mm.android.direct.gdmssphoneLite";
                break;
            case 2:
                appPackageID = "com.mm.android.direct.gdmssphone";
                break;
            case 3:
                appPackageID = "com.hikvision.hikconnect";
                break;
            case 4:
                appPackageID = "com.siera.isms";
                break;
            case 5:
                appPackageID = "com.xc.hdscreen";
                break;
            case 6:
                appPackageID = "com.mm.android.easy4ip";
                break;
            case 7:
                appPackageID = "com.cygnusmobileviewer.mobile.phone";
                break;
            case 8:
                appPackageID = "com.gzch.lsplat.lsbtvapp";
                break;
            case 9:
                appPackageID = "com.ezviz";
                break;
            case 10:
                appPackageID = "com.mobile.myeye";
                break;
            case 11:
                appPackageID = "com.mm.android.DMSS";
                break;

            default:
                break;
        }

        if (!appPackageID.isEmpty()){
            Intent intent = con.getPackageManager().getLaunchIntentForPackage(appPackageID);
            // A null launch intent means no launcher activity was found for that package, so the
            // user is offered its store page instead.
            if (intent == null) {
                androidx.appcompat.app.AlertDialog.Builder alert      = new androidx.appcompat.app.AlertDialog.Builder(con);
                alert.setTitle("ERROR");
                alert.setMessage("Debe instalar la APP de cámaras");

                alert.setIcon(R.mipmap.icono_040918);
                alert.setNegativeButton(R.string.cancelar, null);

                // A final copy is needed because the anonymous listener captures it, and
                // appPackageID is reassigned above.
                final String paqueteApp = appPackageID;
                alert.setPositiveButton("Ver en Google Play", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent viewIntent =
                                    new Intent("android.intent.action.VIEW",
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + paqueteApp));
                            // NEW_TASK lets the page open even when the Context is not an
                            // Activity.
                            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            con.startActivity(viewIntent);
                        } catch (Exception e) {
                        }
                    }
                });

                alert.show();
            }

            // Never true in the same call as the branch above, since the two tests are opposites.
            if (intent != null) {
                // We found the activity now start the activity
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                con.startActivity(intent);
            }

        }
    }

    //region DATE FUNCTIONS

    public static Date getDateFromString(String dateString) {
        String format = "yyyy-MM-dd";
        // Parses with the fixed pattern "yyyy-MM-dd".
        Date date = getDateFromJsonWithFormat(dateString, format);
        return date;
    }

    public static Date getDateFromJsonWithFormat(String dateString, String format)
    {
        Date d = null;
        try {
            SimpleDateFormat formatter =
                    new SimpleDateFormat(format,
                            Locale.getDefault());
            // The formatter is lenient by default, so a month of 13 rolls into the next year, and
            // only the leading text that matches the pattern is used.
            d = formatter.parse(dateString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return d;
    }

    public static int countDaysLeft(String ultimoVencimiento) {
        Date dateLeft = getDateFromString(ultimoVencimiento);

        // Unparseable or empty input returns 0, the same result as a date due today.
        if (dateLeft == null)
            return 0;

        Calendar c = Calendar.getInstance();
        int todayyear   = c.get(Calendar.YEAR);
        int todaymonth  = c.get(Calendar.MONTH);
        int todayday    = c.get(Calendar.DAY_OF_MONTH);

        Calendar dateLeftCal = Calendar.getInstance();
        dateLeftCal.setTime(dateLeft);
        int daleftyear   = dateLeftCal.get(Calendar.YEAR);
        int daleftmonth  = dateLeftCal.get(Calendar.MONTH);
        int daleftday    = dateLeftCal.get(Calendar.DAY_OF_MONTH);

        Calendar today  = Calendar.getInstance();
        Calendar dleft  = Calendar.getInstance();
        // clear() sets all fields to zero before set(), so both calendars hold midnight and the
        // time of day does not affect the difference.
        today.clear();
        today.set(todayyear, todaymonth, todayday);
        dleft.clear();
        dleft.set(daleftyear, daleftmonth, daleftday);

        float ms = dleft.getTimeInMillis() - today.getTimeInMillis();
        // Divides by 86,400,000 ms per day and truncates toward zero, so a date three days ahead
        // gives 259,200,000 ms and 3, and one two days past gives -2.
        int daysLeft = (int) (ms / (1000 * 60 * 60 * 24));
        return daysLeft;
    }
    //endregion DATE FUNCTIONS

    //region WEBS

    public static void openWebSiteAbono(Context con) {
        // Opens a fixed page in whatever app handles the view intent.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://link.example/abono"));
        con.startActivity(intent);
    }

    public static void openWebSiteTermsAndConditions(Context con) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://security-vendor.example/terminos-condiciones/"));
        con.startActivity(intent);
    }

    /**
     * Opens any address the caller supplies, the same way.
     */
    public static void openWebSite(Context con, String website) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(website));
        con.startActivity(intent);
    }

    /**
     * The admin, general and technician help pages all return the same address.
     */
    public static String getWebSiteMesaAyudaAdmin() {
        return "http://www.security-vendor.example/mesa-de-ayuda";
    }

    public static String getWebSiteMesaAyudaGeneral() {
        return "http://www.security-vendor.example/mesa-de-ayuda";
    }

    public static String getWebSiteMesaAyudaTecnico() {
        return "http://www.security-vendor.example/mesa-de-ayuda";
    }
    //endregion WEBS


    public static final int USO_DIAS_DEFAULT = 3;
    public static final String USOS_CANTIDAD_DEFAULT = "30";

    public static final String ESTADO_REGISTRADO = "REGISTRADO";
    public static final String ESTADO_SIN_REGISTRAR = "SIN_REGISTRAR";


    public static final String ESTADO_CHIP_MARSHALL = "CHIP_MX_PDTE";
    public static final String ESTADO_CHIP_MARSHALL_CONTRATADO = "CHIP_MX_OK";
    public static final String ESTADO_CHIP_MARSHALL_IMPAGO = "CHIP_MX_IMP";
    public static final String ESTADO_CHIP_MARSHALL_FALLA = "CHIP_MX_FALLA";
    public static final String ESTADO_CHIP_OTRO = "CHIP_OTRO";

    public static final String CODE = "CODE";

}
