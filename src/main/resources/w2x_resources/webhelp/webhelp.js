// Web Help made by w2x: collapses and expands the entries of the table of
// contents.
function whToggle(item) {
    item.className =
        (item.className == "wh-collapsed") ? "wh-expanded" : "wh-collapsed";
}
