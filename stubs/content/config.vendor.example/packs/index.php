{
  "hash": "packs-5",
  "whats_new": [301],
  "categoriesOrder": [4, 8],
  "categories": [{"id": 9001, "title": "Fun GIFs"}],
  "packs": [
    {"id": 301, "sku": "stickers_party", "name": "Party stickers", "contentType": 4, "date": "2024-05-01", "startId": 30101, "endId": 30106},
    {"id": 302, "sku": "fonts_handwritten", "name": "Handwritten fonts", "contentType": 8, "date": "2024-05-01", "startId": 30201, "endId": 30202},
    {"id": 303, "sku": "textures_plain", "name": "Plain textures", "contentType": 5, "date": "2024-05-01", "startId": 30301, "endId": 30303},
    {"id": 371, "sku": "gifs_fun", "name": "Fun GIFs", "contentType": 17, "date": "2024-05-01", "categoryIdList": [9001]},
    {"id": 337, "sku": "filters_style", "name": "Style filters", "contentType": 0, "date": "2024-05-01"}
  ]
}
