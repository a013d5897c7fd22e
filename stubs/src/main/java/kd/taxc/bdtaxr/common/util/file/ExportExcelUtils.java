package kd.taxc.bdtaxr.common.util.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.taxc.bdtaxr.common.dto.BaseRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Stand-in of the tax base library: writes export rows to an .xlsx file (Apache POI). */
public class ExportExcelUtils {

    /**
     * A temporary .xlsx file with one sheet: a header row of the field names the DTO class
     * declares, then one row per DTO (numbers as numbers, but Long ids as text so they keep every
     * digit; dates as yyyy-MM-dd; the rest as text). The 1st and 2nd arguments are not used.
     */
    public static File exportExcelWithSheet(Object unused, Object unused2, List<? extends BaseRowModel> data,
                                            Class<? extends BaseRowModel> dtoClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : dtoClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            Row header = sheet.createRow(0);
            for (int i = 0; i < fields.size(); i++) {
                header.createCell(i).setCellValue(fields.get(i).getName());
            }
            for (int r = 0; r < data.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int i = 0; i < fields.size(); i++) {
                    Object value = fields.get(i).get(data.get(r));
                    if (value instanceof Number && !(value instanceof Long)) {
                        row.createCell(i).setCellValue(((Number) value).doubleValue());
                    } else if (value instanceof Date) {
                        row.createCell(i).setCellValue(DateUtils.format((Date) value));
                    } else if (value != null) {
                        row.createCell(i).setCellValue(value.toString());
                    }
                }
            }
            File file = File.createTempFile("export", ".xlsx");
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
