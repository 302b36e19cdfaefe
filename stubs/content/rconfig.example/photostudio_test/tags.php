{
  "tags": [
    {"id": "party", "name": "Party", "packs": [301]},
    {"id": "handwriting", "name": "Handwriting", "packs": [302]}
  ]
}
