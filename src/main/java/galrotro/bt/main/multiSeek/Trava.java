/*
 * Holds a single mutable Boolean flag that starts as false.
 */
package galrotro.bt.main.multiSeek;

class Trava {
    Boolean ativo = false;
}
