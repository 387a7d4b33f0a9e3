/**
 * Interface fields are implicitly public static final; arrays stay mutable, so contents can
 * change.
 */
interface ShortTables {
    /**
     * All four arrays are kept at length five, matched element by element.
     */
    short[] firstValues = {
            40, 80, 45, 150, 145//надо чтобы элементы массива были такой же длины
    };
    short[] secondValues = {
            80, 90, 130, 80, 120
    };
    short[] thirdValues = {
            30, 50, 70, 125, 125
    };
    short[] fourthValues = {
            80, 120, 100, 75, 120

    };
}
