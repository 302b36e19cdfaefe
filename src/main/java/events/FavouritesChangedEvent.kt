package events

/** Posted when a style is added to or removed from the favourites. */
class FavouritesChangedEvent
