package com.velrafen.client.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Keeping these lambdas in an object means each one is built once, when the object is first
 * touched, and every caller gets the same instance on every recomposition. Because the instance
 * never changes, a composable that takes one as a parameter sees an equal argument each time and
 * can skip re-running for it. Keep them as vals. A getter or a function would build a fresh
 * instance per call and lose that equality. All fields are set in declaration order during that
 * first access, so an initializer here must not read a field declared below it.
 */
internal object ComposableSingletons {
    // Shared composable lambda instances used by AdminScreen, each bound to its group key.
    @Suppress("UNCHECKED_CAST")
    internal object AdminScreenKt {
        /**
         * The first argument is the group key this lambda opens each time it runs. The runtime
         * matches groups by key and position, so changing a key makes it treat the content as new
         * and drop anything remembered inside. The second argument, false, means the instance does
         * not record the scopes that invoke it. Replacing its block later would therefore not
         * re-run those callers. That holds only because each block here is fixed once and never
         * swapped. The cast is unchecked because generic arguments are erased: at runtime it only
         * confirms the object is a Function2. Function2<Composer, Int, Unit> is how a composable
         * () -> Unit is invoked once its Composer and change-flag Int are passed explicitly.
         */
        internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -163878977, false, `ComposableSingletons$AdminScreenKt$1`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        /**
         * The numeric suffix of each block class does not follow the field number. For example,
         * lambda_2 pairs with $50 and lambda_10 with $2. To find the body behind a field, follow
         * the class named in its initializer rather than counting fields. Each field is tied to
         * exactly one block class, and no block class appears twice.
         */
        internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
            752868323, false, `ComposableSingletons$AdminScreenKt$50`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        /**
         * Function3 with RowScope first is the shape of a composable RowScope.() -> Unit, used for
         * a content slot whose receiver is a row scope. The cast only checks the arity, so handing
         * this to a slot that expects another receiver is not caught here. It fails only when the
         * block runs and casts its first argument.
         */
        internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -1326298030, false, `ComposableSingletons$AdminScreenKt$61`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
            730405084, false, `ComposableSingletons$AdminScreenKt$72`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            1993743969, false, `ComposableSingletons$AdminScreenKt$83`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            827680280, false, `ComposableSingletons$AdminScreenKt$94`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_7: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            1166484641, false, `ComposableSingletons$AdminScreenKt$105`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -1681933113, false, `ComposableSingletons$AdminScreenKt$116`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            1792228809, false, `ComposableSingletons$AdminScreenKt$127`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        /**
         * Entries from here through lambda_137 point at the lower-numbered block classes, starting
         * again at $2. The two numbering sequences are independent, so inserting or removing a
         * field must not renumber the classes other fields refer to.
         */
        internal val lambda_10: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -661802691, false, `ComposableSingletons$AdminScreenKt$2`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(
            1501246445, false, `ComposableSingletons$AdminScreenKt$13`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_12: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -1034971740, false, `ComposableSingletons$AdminScreenKt$24`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_13: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -1543004493, false, `ComposableSingletons$AdminScreenKt$35`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            929926257, false, `ComposableSingletons$AdminScreenKt$44`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -790697644, false, `ComposableSingletons$AdminScreenKt$45`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(
            136057109, false, `ComposableSingletons$AdminScreenKt$46`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(
            1621336061, false, `ComposableSingletons$AdminScreenKt$47`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -1120543874, false, `ComposableSingletons$AdminScreenKt$48`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_19: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            1667942974, false, `ComposableSingletons$AdminScreenKt$49`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_20: Function2<Composer, Int, Unit> = composableLambdaInstance(
            1317949297, false, `ComposableSingletons$AdminScreenKt$51`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_21: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -1974480663, false, `ComposableSingletons$AdminScreenKt$52`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_22: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            1826431595, false, `ComposableSingletons$AdminScreenKt$53`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_23: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -584076613, false, `ComposableSingletons$AdminScreenKt$54`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_24: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -1624368452, false, `ComposableSingletons$AdminScreenKt$55`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_25: Function2<Composer, Int, Unit> = composableLambdaInstance(
            1882842020, false, `ComposableSingletons$AdminScreenKt$56`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_26: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -1405202587, false, `ComposableSingletons$AdminScreenKt$57`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_27: Function2<Composer, Int, Unit> = composableLambdaInstance(
            1131292867, false, `ComposableSingletons$AdminScreenKt$58`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_28: Function2<Composer, Int, Unit> = composableLambdaInstance(
            2138215556, false, `ComposableSingletons$AdminScreenKt$59`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_29: Function2<Composer, Int, Unit> = composableLambdaInstance(
            379743714, false, `ComposableSingletons$AdminScreenKt$60`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_30: Function2<Composer, Int, Unit> = composableLambdaInstance(
            1386666403, false, `ComposableSingletons$AdminScreenKt$62`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_31: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -1407758084, false, `ComposableSingletons$AdminScreenKt$63`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_32: Function2<Composer, Int, Unit> = composableLambdaInstance(
            1846917373, false, `ComposableSingletons$AdminScreenKt$64`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_33: Function2<Composer, Int, Unit> = composableLambdaInstance(
            908091800, false, `ComposableSingletons$AdminScreenKt$65`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_34: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -620535103, false, `ComposableSingletons$AdminScreenKt$66`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_35: Function2<Composer, Int, Unit> = composableLambdaInstance(
            1327195330, false, `ComposableSingletons$AdminScreenKt$67`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_36: Function2<Composer, Int, Unit> = composableLambdaInstance(
            1498515872, false, `ComposableSingletons$AdminScreenKt$68`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_37: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -848720991, false, `ComposableSingletons$AdminScreenKt$69`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_38: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            1265798246, false, `ComposableSingletons$AdminScreenKt$70`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_39: Function2<Composer, Int, Unit> = composableLambdaInstance(
            1345669612, false, `ComposableSingletons$AdminScreenKt$71`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_40: Function2<Composer, Int, Unit> = composableLambdaInstance(
            84410329, false, `ComposableSingletons$AdminScreenKt$73`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_41: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -1444216574, false, `ComposableSingletons$AdminScreenKt$74`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_42: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -212278266, false, `ComposableSingletons$AdminScreenKt$75`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_43: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -1746643960, false, `ComposableSingletons$AdminScreenKt$76`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_44: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -1976340071, false, `ComposableSingletons$AdminScreenKt$77`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_45: Function2<Composer, Int, Unit> = composableLambdaInstance(
            1281616824, false, `ComposableSingletons$AdminScreenKt$78`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_46: Function2<Composer, Int, Unit> = composableLambdaInstance(
            1872105424, false, `ComposableSingletons$AdminScreenKt$79`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_47: Function2<Composer, Int, Unit> = composableLambdaInstance(
            1737522735, false, `ComposableSingletons$AdminScreenKt$80`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_48: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            800929647, false, `ComposableSingletons$AdminScreenKt$81`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_49: Function2<Composer, Int, Unit> = composableLambdaInstance(
            2026241400, false, `ComposableSingletons$AdminScreenKt$82`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_50: Function2<Composer, Int, Unit> = composableLambdaInstance(
            989230999, false, `ComposableSingletons$AdminScreenKt$84`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_51: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            508543822, false, `ComposableSingletons$AdminScreenKt$85`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_52: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -1135491409, false, `ComposableSingletons$AdminScreenKt$86`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_53: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -1427877234, false, `ComposableSingletons$AdminScreenKt$87`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_54: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            1541244912, false, `ComposableSingletons$AdminScreenKt$88`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_55: Function2<Composer, Int, Unit> = composableLambdaInstance(
            240428394, false, `ComposableSingletons$AdminScreenKt$89`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_56: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -799863445, false, `ComposableSingletons$AdminScreenKt$90`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_57: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -1587620269, false, `ComposableSingletons$AdminScreenKt$91`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_58: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -580697580, false, `ComposableSingletons$AdminScreenKt$92`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_59: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            442020069, false, `ComposableSingletons$AdminScreenKt$93`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_60: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            559779283, false, `ComposableSingletons$AdminScreenKt$95`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_61: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            1234939409, false, `ComposableSingletons$AdminScreenKt$96`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_62: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -971693524, false, `ComposableSingletons$AdminScreenKt$97`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_63: Function2<Composer, Int, Unit> = composableLambdaInstance(
            550444475, false, `ComposableSingletons$AdminScreenKt$98`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_64: Function2<Composer, Int, Unit> = composableLambdaInstance(
            1739616676, false, `ComposableSingletons$AdminScreenKt$99`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_65: Function2<Composer, Int, Unit> = composableLambdaInstance(
            1181632613, false, `ComposableSingletons$AdminScreenKt$100`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_66: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -501063081, false, `ComposableSingletons$AdminScreenKt$101`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_67: Function2<Composer, Int, Unit> = composableLambdaInstance(
            1328143256, false, `ComposableSingletons$AdminScreenKt$102`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_68: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -841529728, false, `ComposableSingletons$AdminScreenKt$103`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_69: Function2<Composer, Int, Unit> = composableLambdaInstance(
            384136065, false, `ComposableSingletons$AdminScreenKt$104`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_70: Function2<Composer, Int, Unit> = composableLambdaInstance(
            1261593882, false, `ComposableSingletons$AdminScreenKt$106`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_71: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -426863082, false, `ComposableSingletons$AdminScreenKt$107`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_72: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            1534393098, false, `ComposableSingletons$AdminScreenKt$108`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_73: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            624035596, false, `ComposableSingletons$AdminScreenKt$109`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_74: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            1849701389, false, `ComposableSingletons$AdminScreenKt$110`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_75: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -309242612, false, `ComposableSingletons$AdminScreenKt$111`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_76: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            433019924, false, `ComposableSingletons$AdminScreenKt$112`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_77: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            1370878768, false, `ComposableSingletons$AdminScreenKt$113`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_78: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            1154259462, false, `ComposableSingletons$AdminScreenKt$114`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_79: Function2<Composer, Int, Unit> = composableLambdaInstance(
            1510029240, false, `ComposableSingletons$AdminScreenKt$115`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_80: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            1406498587, false, `ComposableSingletons$AdminScreenKt$117`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_81: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -550825669, false, `ComposableSingletons$AdminScreenKt$118`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_82: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -1102992907, false, `ComposableSingletons$AdminScreenKt$119`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_83: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -594214093, false, `ComposableSingletons$AdminScreenKt$120`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_84: Function2<Composer, Int, Unit> = composableLambdaInstance(
            1863828942, false, `ComposableSingletons$AdminScreenKt$121`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_85: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -1256571117, false, `ComposableSingletons$AdminScreenKt$122`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_86: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            965057324, false, `ComposableSingletons$AdminScreenKt$123`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_87: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            275225834, false, `ComposableSingletons$AdminScreenKt$124`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_88: Function2<Composer, Int, Unit> = composableLambdaInstance(
            222569669, false, `ComposableSingletons$AdminScreenKt$125`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_89: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -122346076, false, `ComposableSingletons$AdminScreenKt$126`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_90: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            2129909441, false, `ComposableSingletons$AdminScreenKt$128`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_91: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -533644516, false, `ComposableSingletons$AdminScreenKt$129`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_92: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -272198467, false, `ComposableSingletons$AdminScreenKt$130`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_93: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            76289659, false, `ComposableSingletons$AdminScreenKt$131`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_94: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -2017173280, false, `ComposableSingletons$AdminScreenKt$132`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_95: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -1210615159, false, `ComposableSingletons$AdminScreenKt$133`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_96: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -1381454616, false, `ComposableSingletons$AdminScreenKt$134`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_97: Function2<Composer, Int, Unit> = composableLambdaInstance(
            1935375996, false, `ComposableSingletons$AdminScreenKt$135`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_98: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -175237019, false, `ComposableSingletons$AdminScreenKt$136`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_99: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -1552294073, false, `ComposableSingletons$AdminScreenKt$137`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        /**
         * lambda_100 and lambda_101 share the Function2 shape with the entries above. They can be
         * passed wherever a parameterless composable is expected, but not where a RowScope or
         * ColumnScope receiver is required.
         */
        internal val lambda_100: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -1723133530, false, `ComposableSingletons$AdminScreenKt$3`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_101: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -1893972987, false, `ComposableSingletons$AdminScreenKt$4`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_102: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -2144143796, false, `ComposableSingletons$AdminScreenKt$5`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_103: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -1824718505, false, `ComposableSingletons$AdminScreenKt$6`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_104: Function2<Composer, Int, Unit> = composableLambdaInstance(
            1446757713, false, `ComposableSingletons$AdminScreenKt$7`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_105: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            530053259, false, `ComposableSingletons$AdminScreenKt$8`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_106: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -725177971, false, `ComposableSingletons$AdminScreenKt$9`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_107: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            1048437095, false, `ComposableSingletons$AdminScreenKt$10`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_108: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            168563237, false, `ComposableSingletons$AdminScreenKt$11`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_109: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -1672173068, false, `ComposableSingletons$AdminScreenKt$12`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_110: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            1165580432, false, `ComposableSingletons$AdminScreenKt$14`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_111: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            850628281, false, `ComposableSingletons$AdminScreenKt$15`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_112: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            891481742, false, `ComposableSingletons$AdminScreenKt$16`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_113: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -927882507, false, `ComposableSingletons$AdminScreenKt$17`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_114: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -121324386, false, `ComposableSingletons$AdminScreenKt$18`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_115: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -292163843, false, `ComposableSingletons$AdminScreenKt$19`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_116: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -463003300, false, `ComposableSingletons$AdminScreenKt$20`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_117: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -633842757, false, `ComposableSingletons$AdminScreenKt$21`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_118: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            1682231775, false, `ComposableSingletons$AdminScreenKt$22`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        /**
         * This is the only entry with a ColumnScope receiver, for a content slot whose receiver is
         * a column scope. It has three type arguments like the RowScope entries, and the erased
         * cast would accept either. Only the receiver type keeps it apart from them, so a mix-up
         * shows up as a failure when the block runs, not when this field is read.
         */
        internal val lambda_119: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
            240774113, false, `ComposableSingletons$AdminScreenKt$23`.INSTANCE
        ) as Function3<ColumnScope, Composer, Int, Unit>

        internal val lambda_120: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            1309346087, false, `ComposableSingletons$AdminScreenKt$25`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_121: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -1380484848, false, `ComposableSingletons$AdminScreenKt$26`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_122: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            913358250, false, `ComposableSingletons$AdminScreenKt$27`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_123: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -1605463233, false, `ComposableSingletons$AdminScreenKt$28`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_124: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            621787717, false, `ComposableSingletons$AdminScreenKt$29`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_125: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            1658615939, false, `ComposableSingletons$AdminScreenKt$30`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_126: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            2081527141, false, `ComposableSingletons$AdminScreenKt$31`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_127: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -1638644042, false, `ComposableSingletons$AdminScreenKt$32`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_128: Function2<Composer, Int, Unit> = composableLambdaInstance(
            1317078745, false, `ComposableSingletons$AdminScreenKt$33`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_129: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -2059543870, false, `ComposableSingletons$AdminScreenKt$34`.INSTANCE
        ) as Function2<Composer, Int, Unit>

        internal val lambda_130: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            2079170336, false, `ComposableSingletons$AdminScreenKt$36`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_131: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -1038129411, false, `ComposableSingletons$AdminScreenKt$37`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_132: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            1512205862, false, `ComposableSingletons$AdminScreenKt$38`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_133: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            257805432, false, `ComposableSingletons$AdminScreenKt$39`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_134: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -1706632485, false, `ComposableSingletons$AdminScreenKt$40`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_135: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -125426919, false, `ComposableSingletons$AdminScreenKt$41`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        internal val lambda_136: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -2020924222, false, `ComposableSingletons$AdminScreenKt$42`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

        /**
         * Reading any single field, this one included, forces all entries above it to be
         * constructed as well, since they share one object initializer. The cost of building every
         * instance is paid on first use of any of them, once per process. After that, reads are
         * plain field loads.
         */
        internal val lambda_137: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            2106410859, false, `ComposableSingletons$AdminScreenKt$43`.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>
    }
}
