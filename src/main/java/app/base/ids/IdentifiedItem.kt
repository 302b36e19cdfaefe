/*
 * Gives ImageModel its own type and passes the integer id straight through.
 */
package app.base.ids

import model.ImageModel

class IdentifiedItem(id: Int) : ImageModel(id)
