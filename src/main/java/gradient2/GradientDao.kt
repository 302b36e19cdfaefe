package gradient2

interface GradientDao       {
    fun delete(gradientEntity: GradientEntity)

    /**
     * Stores the row and returns its id.
     */
    fun insert(gradientEntity: GradientEntity): Long

    fun update(gradientEntity: GradientEntity)

    fun getAll(): List<GradientEntity>
}
