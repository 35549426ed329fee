/*
 * Stand-in for the AirBop push-messaging client's Application class, which this build cannot have.
 * It registers for no messages; AndromoApplication inherits the plain Application behaviour.
 */
package mana.telugu.best.item.songs;

public class AirBopApplication extends android.app.Application {
}
