{
  "configversion": 3,
  "full_config": "1",
  "country": "US",
  "ab_test_version": 1,
  "ad_network_index": 1,
  "update_config_interval": 3600000,
  "whats_new_show_time": 259200000,
  "styles_count": 8,
  "packs_config_urls": ["https://config.vendor.example/packs/index.php"],
  "main_screen_order": ["whatsnew", "featured", "groups", "birthday", "tags", "business", "search"],
  "categories": [
    {"sku": "whatsnew", "title": "What's new", "ids": [1000108, 1000107]},
    {"sku": "birthday", "title": "Birthday", "ids": [1000101, 1000102, 1000103, 1000109]},
    {"sku": "business", "title": "Business", "ids": [1000104, 1000105, 1000106]},
    {"sku": "simple_style", "title": "Simple", "subcategories": [
      {"name": "light", "ids": [1000107]},
      {"name": "dark", "ids": [1000108]}
    ]},
    {"sku": "video_styles", "title": "Video styles", "ids": [1000109]}
  ],
  "groups": [
    {"sku": "group1", "title": "Party", "ids": [1000101, 1000103]},
    {"sku": "group2", "title": "Office", "ids": [1000104, 1000105, 1000106]}
  ],
  "tags": [
    {"id": "sale", "name": "Sale", "ids": [1000104, 1000105]},
    {"id": "kids", "name": "Kids", "ids": [1000102, 1000103]}
  ],
  "banners": [
    {"bannerGroup": "featured", "groupTitle": "Featured", "previewTitle": "Summer sale",
     "previewUrl": "https://cdn.content.example/ps_banners/summer_sale.jpg"}
  ],
  "popular_ids": [1000101, 1000104, 301],
  "paid": [1000106],
  "keywords": [
    {"keyword": "birthday", "ids": [1000101, 1000102, 1000103], "synonyms": ["party"]},
    {"keyword": "sale", "ids": [1000104, 1000105]},
    {"keyword": "market", "ids": [1000101, 1000102, 1000103, 1000104, 1000105, 1000106, 1000107, 1000108, 1000109]}
  ],
  "empty_search": ["birthday", "sale"],
  "videos": {"title": "Video tutorials", "videos": [
    {"title": "Make a poster", "url": "https://www.youtube.com/watch?v=poster00001"},
    {"title": "Add text", "url": "https://www.youtube.com/watch?v=poster00002"}
  ]}
}
