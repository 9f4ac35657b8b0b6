// Stand-in for the native AR tracker HSAR: tracking status of a target.
package HSAR;

public enum STATUS {
    DETECTED, DISAPPEAR
}
