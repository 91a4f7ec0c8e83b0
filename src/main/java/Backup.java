/**
 * One undoable edit; its constructor applies it.
 */
abstract class Backup {
    /**
     * Reverts the edit. In one undo step the edits are undone last first.
     */
    abstract void undo();

    abstract void redo();
}
