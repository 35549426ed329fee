package mana.telugu.best.item.songs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**Binder handed to bound clients; it holds a weak reference to the service that returned it,
 * so clients call the service's methods directly.
 * @param <T> Type of the service.*/
public class ServiceBinder<T> extends Binder {

    /**The service this binder was created by.*/
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
