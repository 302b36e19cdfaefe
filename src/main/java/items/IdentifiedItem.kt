/*
 * An ImageModel subtype that only passes its id to the parent.
 */
package items

import model.ImageModel

class IdentifiedItem(id: Int) : ImageModel(id)
