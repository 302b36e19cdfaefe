package gradient2

interface GradientDao       {
    fun insert(gradientEntity: GradientEntity)

    /**
     * Like insert, but also returns a Long id for the stored row.
     */
    fun insertGetId(gradientEntity: GradientEntity): Long

    fun delete(gradientEntity: GradientEntity)

    fun getAll(): List<GradientEntity>
}
