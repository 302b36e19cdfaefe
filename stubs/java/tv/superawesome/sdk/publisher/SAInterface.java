// Stand-in for the SuperAwesome ad SDK's marker interface, which no registry serves; only its type
// is used (by the AATKit SDK part in com/intentsoftware/addapptr).
package tv.superawesome.sdk.publisher;

public interface SAInterface {
}
