package it.elsavio.ecommerce.eprice.utils;

/**
 * Interfaccia lanciata al termine di un'operazione asincrona per gestirne i
 * risultati. la classe che invoca l'operazione asincrona implementa
 * l'interfaccia e istanzia una classe anonima con il compito di eseguire la
 * funzionalistï¿½ asincrona in un altro Thread:
 *
 * {@code
 * someishObject.someInternalACtionAsync(new OnTaskEnded<Void>() {
 * 		@Override
 * 		public void onTaskEnded(Void arg) {
 * 			//all login in this method to handle the end of someInternalACtionAsync
 * 		}
 * });
 * public void someInternalACtionAsync(OnTaskEnded<Void> l) {
 * 		new Thread(new Runnable() {
 *
 * 					@Override
 * 					public void run() {
 * 						//do stuff
 * 						l.onTaskEnded(null);
 *
 * 					}}).start();
 * }
 * }
 *
 */
public interface OnTaskEnded<T> {
    /**
     * As the example shows, this may run on the worker thread; move to the main thread before
     * touching views.
     */
    void onTaskEnded(T arg);
}
