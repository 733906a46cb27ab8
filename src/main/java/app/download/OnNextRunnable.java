/*
 * Holds one value and its Observer so that running this Runnable, wherever it is executed,
 * delivers the value through onNext.
 */
package app.download;

public class OnNextRunnable<T> implements Runnable {
        public final Observer<T> observer;
        public final T value;

        public OnNextRunnable(Observer<T> observer, T value) {
            this.observer = observer;
            this.value = value;
        }

        @Override
        public void run() {
            observer.onNext(value);
        }
    }
