package com.evsalia.moaudio.observablevalues;

/**
 * ObservableValue is a value implementation being observed by
 * instances that implement {@link ValueObserver} interface.
 * <p>
 * IMPLEMENTING AN OBSERVABLE VALUE
 * ================================
 * ObservableValue implementation should extend the {@link AbstractObservableValue} class,
 * which will take care of managing all important details - mainly managing the list of observers
 * and notifying them about changed value.
 * <p>
 * The implementation should call {@link #notifyObservers()} method everytime the observable value
 * is changed. This will notify all registered observers that the value has changed.
 * <p>
 * NOTE: Recursive calls of {@link #notifyObservers()} method ARE NOT SUPPORTED and will
 * result into RuntimeException).
 * <p>
 * USING AN OBSERVABLE VALUE
 * =========================
 * Observable values use the observer pattern. You can add any number of {@link ValueObserver} instances
 * by calling {@link #addObserver(ValueObserver)} method. The instance of an observable value
 * will maintain a list of all currently registered observers. Once the value is
 * changed in a way that the ObservableValue calls {@link #notifyObservers()} method,
 * all registered observers will be notified and will receive reference to the updated instance.
 * <p>
 * The reference to the updated instance can be anything as defined in the design of actual
 * ObservableValue implementation. One example might be: If the observable value represents
 * a single value, the reference could be reference to the value that has been changed. However,
 * if the observable value represents more complex entity, like collection or map of some sort,
 * the reference will be to the collection or map as a whole, not to some specific value being changed.
 * <p>
 * Once the observer is notified, it can get the reference being passed in.
 * It can assume the reference has the type as declared by the observable
 * value implementation instance. The observer can use this reference
 * to get information whatever it wants. It is not recommended to remove the observer
 * from this reference - especially if the observer wants to remove itself,
 * the recommended way is to call {@link #postRemoveObserverAtIterationEnd(ValueObserver)}
 * so that the observer instance is removed after the notification iteration is finished.
 *
 * @param <T> type of the observable value
 */
public interface ObservableValue<T> {

    /**
     * Adds ValueObserver instance which will be notified when the observable value updates
     */
    void addObserver(ValueObserver<T> observer);

    /**
     * Adds ValueObserver instance which will be notified when the observable value updates
     * @param domainIdentityObject identitity object of domain - if you only have single {@link ObservableValue} from which to
     *               listen but want to remove your value observer, group them by identity object instance
     */
    void addObserverInDomain(ValueObserver<T> observer, Object domainIdentityObject);

    /**
     * Removes ValueObserver instance if present
     */
    void removeObserver(ValueObserver<T> observer);

    /**
     * Removes all observers that has been added with particular domain identity object (by
     * calling {@link #addObserverInDomain(ValueObserver, Object)} method
     */
    void removeObserversInDomain(Object domainIdentityObject);

    /**
     * Notifies all registered observers about the observable value change.
     */
    void notifyObservers();

    /**
     * Schedules removal of the specified ValueObserver instance after the notification iteration
     * in {@link #notifyObservers()} method is complete.
     */
    void postRemoveObserverAtIterationEnd(ValueObserver<T> observer);
}
