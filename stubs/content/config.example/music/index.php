{
  "version": 2,
  "categories": [
    {"title": "Upbeat", "sku": "upbeat", "tracks": [{"id": 501, "name": "Sunny day"}, {"id": 502, "name": "Confetti"}]}
  ]
}
