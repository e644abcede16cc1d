/*
 * Defines a closed set of item categories, each a singleton carrying its own display string, plus
 * a nested closed set of subcategories. Each level has a lazily built collection for iterating or
 * looking up its members. Only Weapon is mapped to subtypes there.
 */
package com.midanor.innawoods

/**
 * The name string can differ from the object name, e.g. Headgear is "Helmet" and Backpack is
 * "Bags".
 */
sealed class ItemType(val name: String) {
    object Ammo : ItemType("Ammo")
    object Armor : ItemType("Armor")
    object Backpack : ItemType("Bags")
    object Clothes : ItemType("Clothes")
    object Combined : ItemType("Combined")
    object Eyewear : ItemType("Eyes")
    object Grenade : ItemType("Grenade")
    object Headgear : ItemType("Helmet")
    object Food : ItemType("Food")
    object Mask : ItemType("Masks")
    object Medicine : ItemType("Medicine")
    object Other : ItemType("Other")
    object Patch : ItemType("Patches")
    object Pouch : ItemType("Pouches")
    object Radio : ItemType("Radio")
    object Vest : ItemType("Vest")
    object Weapon : ItemType("Weapon")
    /**
     * Any is left out of the values list below, so iterating categories skips this wildcard.
     */
    object Any : ItemType("AnyItem")

    sealed class SubType(@Suppress("unused") val name: String) {
        @Suppress("unused")
        object Assault : SubType("Assault")

        @Suppress("unused")
        object LMG : SubType("LMG")

        @Suppress("unused")
        object Melee : SubType("Melee")

        @Suppress("unused")
        object Misc : SubType("Misc")

        @Suppress("unused")
        object Pistol : SubType("Pistol")

        @Suppress("unused")
        object Rifle : SubType("Rifle")

        @Suppress("unused")
        object Rocket : SubType("Rocket")

        @Suppress("unused")
        object Shotgun : SubType("Shotgun")

        @Suppress("unused")
        object SMG : SubType("SMG")

        /**
         * Any is absent from the values map, and the placeholder Item pairs it with Clothes.
         */
        object Any : SubType("Any")

        @Suppress("unused")
        companion object {
            /**
             * Built on first access. Looking up a type with no entry, such as Ammo, returns null
             * rather than an empty list.
             */
            val values: Map<ItemType, List<SubType>> by lazy {
                mapOf(
                    Weapon to listOf(
                        Assault, LMG, Melee,
                        Misc, Pistol, Rifle, Rocket,
                        Shotgun, SMG
                    )
                )
            }
        }
    }

    @Suppress("unused")
    companion object {
        /**
         * The list follows declaration order but leaves out Any, so it holds 17 of the 18
         * categories.
         */
        val values: List<ItemType> by lazy {
            listOf(
                Ammo, Armor, Backpack, Clothes, Combined, Eyewear, Grenade, Headgear, Food,
                Mask, Medicine, Other, Patch, Pouch, Radio, Vest, Weapon
            )
        }
    }
}
