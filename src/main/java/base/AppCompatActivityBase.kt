package base

/** The screens' activity base class: androidx AppCompatActivity, under the name the screens import. */
typealias AppCompatActivityBase = androidx.appcompat.app.AppCompatActivity
