/*
 * Maps car profile ids to the drawable of each bundled photo, along with the author, licence and
 * source used for its credit line. The map is built once, when the object is first used, and is
 * read-only after that. Lookups go through of, which returns null for an id without a photo, so
 * callers must handle a car with no image.
 */
package com.welriro.wolfos.ui.engine

import com.welriro.wolfos.R

/**
 * Bundled car photos with their licensing metadata, keyed by car profile id.
 */
object CarPhotos {

    /**
     * buildMap keeps insertion order, and a repeated key silently replaces the earlier entry, so
     * each id must appear once. Keys must match profile ids exactly, because lookup is plain
     * string equality.
     */
    private val byId: Map<String, CarPhoto> = buildMap {
        put("nissan_gtr", CarPhoto(
            R.drawable.car_nissan_gtr, "Photographer 1", "Public domain",
            "https://commons.wikimedia.org/wiki/File:2009-2010_Nissan_GT-R_(R35)_coupe_01.jpg"))
        put("lamborghini_huracan", CarPhoto(
            R.drawable.car_lamborghini_huracan, "Photographer 2", "CC BY-SA 4.0",
            "https://commons.wikimedia.org/wiki/File:2017_Lamborghini_Huracan_LP610.jpg"))
        put("lamborghini_aventador", CarPhoto(
            R.drawable.car_lamborghini_aventador, "Photographer 3", "CC BY-SA 4.0",
            "https://commons.wikimedia.org/wiki/File:Lamborghini_Aventador_SVJ_2019.jpg"))
        put("ferrari_458", CarPhoto(
            R.drawable.car_ferrari_458, "Photographer 4", "CC BY-SA 4.0",
            "https://commons.wikimedia.org/wiki/File:Ferrari_458_Fort_Worth_June_2016_56_(Ferrari)_(cropped-2).jpg"))
        put("porsche_911_gt3", CarPhoto(
            R.drawable.car_porsche_911_gt3, "Photographer 5", "CC BY-SA 4.0",
            "https://commons.wikimedia.org/wiki/File:Porsche_992_GT3_1X7A0323.jpg"))
        put("ford_mustang_gt", CarPhoto(
            R.drawable.car_ford_mustang_gt, "Photographer 6", "CC BY-SA 4.0",
            "https://commons.wikimedia.org/wiki/File:2019_Ford_Mustang_GT_5.0_facelift.jpg"))
        put("mercedes_amg_gtr", CarPhoto(
            R.drawable.car_mercedes_amg_gtr, "Photographer 7", "CC BY-SA 4.0",
            "https://commons.wikimedia.org/wiki/File:Mercedes-AMG_GT_R_(C190)_front.jpg"))
        put("toyota_supra_a80", CarPhoto(
            R.drawable.car_toyota_supra_a80, "Photographer 8", "CC BY 4.0",
            "https://commons.wikimedia.org/wiki/File:1993_Toyota_Supra_(JZA80)_Coupe.jpg"))
        put("mazda_rx7_fd", CarPhoto(
            R.drawable.car_mazda_rx7_fd, "Photographer 9", "CC BY-SA 3.0",
            "https://commons.wikimedia.org/wiki/File:1994_Mazda_RX-7_R2_in_Vintage_Red,_front_left_(Lime_Rock).jpg"))
        put("audi_rs3", CarPhoto(
            R.drawable.car_audi_rs3, "Photographer 10", "CC BY-SA 3.0 DE",
            "https://commons.wikimedia.org/wiki/File:Audi_RS_3_Sportback_(8Y)_–_f_01062025.jpg"))
        put("f1_v10_2004", CarPhoto(
            R.drawable.car_f1_v10_2004, "Photographer 11", "CC BY 4.0",
            "https://commons.wikimedia.org/wiki/File:Ferrari_F2004,_Michael_Schumacher_(The_Loh_Collection)_4.jpg"))
        // Entries may share the same author and licence; only the key has to be unique.
        put("bugatti_chiron", CarPhoto(
            R.drawable.car_bugatti_chiron, "Photographer 3", "CC BY-SA 4.0",
            "https://commons.wikimedia.org/wiki/File:Bugatti_Chiron_1.jpg"))
    }

    /**
     * There is no fallback photo: of("nissan_gtr") returns that entry, while of("Nissan_GTR") or
     * an unknown id returns null.
     */
    fun of(profileId: String) = byId[profileId]
}
