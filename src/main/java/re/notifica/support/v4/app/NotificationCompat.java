package re.notifica.support.v4.app;

/** The support library's NotificationCompat, whose Builder it inherits. */
public class NotificationCompat extends android.support.v4.app.NotificationCompat {
}
