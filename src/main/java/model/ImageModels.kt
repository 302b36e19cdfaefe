package model

/** The image models of the miniature kinds; the Glide module gives each its bitmap loader. */
class StickerModel(id: Int) : ImageModel(id)

class TextureModel(id: Int) : ImageModel(id)

class GradientTextureModel(id: Int) : ImageModel(id)

class TextPathModel(id: Int) : ImageModel(id)

class TextMaskModel(id: Int) : ImageModel(id)

class CustomTextMaskModel(id: Int) : ImageModel(id)

class EditorTemplateModel(id: Int) : ImageModel(id)

class BubbleModel(id: Int) : ImageModel(id)

/** A preview image addressed by URL (asset or remote); key names it in the preview cache. */
data class ImageCacheKey(val key: String, val url: String)
